/*
 * Lists the studies of the current series and lets the user pick one or switch series. Picking a
 * study only queues it as pending in the shared StudyManager and sets selectStudyTab, then closes;
 * MainActivity applies it in onResume and returns to the study tab. The series spinner appears
 * only when the series title array has more than one entry.
 */
package org.calrovio;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

public class StudyListActivity extends DTBCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{
    private StudyManager study;
    private StudyListAdapter adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DTBApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.studylist);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DTBApplication.applyToolbarFont(toolbar);

        // Uses the StudyManager that already exists instead of creating one with a player.
        study = StudyManager.getInstance();
        ListView listView = findViewById(R.id.studylistview);
        adapter = new StudyListAdapter(this, study.getStudyList());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Spinner seriesSpinner = findViewById(R.id.series_spinner);
        ArrayAdapter<CharSequence> seriesAdapter = ArrayAdapter.createFromResource(this,
                R.array.series_titles, android.R.layout.simple_spinner_item);
        // With one series or none, the spinner is hidden and the list stays on the current series.
        if (seriesAdapter.getCount() > 1)
        {
            seriesAdapter.setDropDownViewResource(R.layout.dtb_spinner_item);

            seriesSpinner.setAdapter(seriesAdapter);
            seriesSpinner.getBackground().setColorFilter(
                    ContextCompat.getColor(this, R.color.DTBHighlight), PorterDuff.Mode.SRC_ATOP);
            // Series numbers start at 1 and spinner positions at 0, so series 2 selects position
            // 1.
            seriesSpinner.setSelection(study.getSeries() - 1);
            seriesSpinner.setOnItemSelectedListener(this);
        }
        else
            seriesSpinner.setVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.activity_list));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // List position 0 is study 1. On success, selectStudyTab makes MainActivity return to the
        // study tab.
        boolean success = study.setPendingStudy(position + 1);
        if(success) {
            study.selectStudyTab = true;
            finish();
        }
        else
            DTBApplication.showToast(getString(R.string.studyNotFound));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Spinner position 0 is series 1. The list is reloaded only when setSeries reports a
        // change.
        if (study.setSeries(position + 1))
            adapter.setStudies(study.getStudyList());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    public void resetStudiesClicked(View v)
    {
        // The adapter gets the list again so that the cleared completion state is drawn.
        study.markAllIncomplete();
        adapter.setStudies(study.getStudyList());
    }
}
