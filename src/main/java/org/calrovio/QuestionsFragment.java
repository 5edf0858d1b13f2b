package org.calrovio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This the class used to display the questions in the Discover app
 */
public class QuestionsFragment extends Fragment
{
    private View rootView;

    /**
     * method that returns an instance of this class.
     *
     * @return the instance of this class.
     */
    public static Fragment newInstance()
    {
        return new QuestionsFragment();
    }

    /**
     * Views that are missing from the layout are skipped.
     */
    private void setTextById(int id, int stringId)
    {
        DTBTextView textView = rootView.findViewById(id);
        if (textView != null)
        {
            textView.set(stringId);
        }
    }

    /**
     * Sets the question texts again when the language is Turkish.
     *
     * @param savedInstanceState the saved state of the fragment
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Only for "tr" are the question texts set again through DTBTextView. Other languages keep
        // the text from the layout.
        if (DTBApplication.getLangCode().equals("tr"))
        {
            setTextById(R.id.Question1, R.string.Question1);
            setTextById(R.id.Question2, R.string.Question2);
            setTextById(R.id.Question3, R.string.Question3);
            setTextById(R.id.Question4, R.string.Question4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept so setTextById can look up views. onActivityCreated runs after this, so it is set
        // by then.
        rootView = layoutInflater.inflate(R.layout.questions, container, false);
        return rootView;
    }
}
