/*
 * Collects a contact message (name, email, question, plus a mobile and a Facebook field for some
 * languages), checks it live as the user types, and hands it to FeedbackEmail.sendFeedback. One
 * ContactFormWatcher is shared by four of the fields and re-checks every field on each edit. It
 * tints bad fields and enables the send button only when the current language's rules pass.
 * sendClicked locks the button while sending, and onSelected takes the resulting status and either
 * closes the screen or unlocks the button.
 */
package org.calrovio;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.net.HttpURLConnection;

public class ContactUsActivity extends DTBCompatActivity implements SelectionListener {
    private EditText nameInput;
    private EditText emailInput;
    private EditText questionInput;
    private EditText mobileInput;
    private EditText facebookInput;
    private Button sendButton;
    /**
     * Validity last applied to the send button, so the button is only touched when the result
     * flips; it starts false to match the button being disabled in onCreate.
     */
    private Boolean formValid = false;

    /**
     * Null or empty text fails; otherwise the whole text must match Android's built-in
     * EMAIL_ADDRESS pattern.
     */
    private static boolean isValidEmail(CharSequence email) {
        boolean valid = true;
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            valid = false;
        }
        return valid;
    }

    /**
     * Requires 7 to 15 characters, digits from the third character on, and a language-specific
     * prefix; any language other than "in" or "sw" always returns false.
     */
    private static boolean isValidPhone(CharSequence phone, String lang) {
        boolean valid = true;
        final String phoneStr = phone.toString();
        int len = phoneStr.length();
        // len < 7 is tested first, so substring(2) only runs on strings of at least 7 characters;
        // skipping two characters lets a leading "+6" or "+2" through the digit check.
        if (len < 7 || len > 15 || !TextUtils.isDigitsOnly(phoneStr.substring(2))) {
            valid = false;
        } else {
            // Example for "in": "081234567890" has 12 characters, "1234567890" is all digits and
            // it starts with "0", so it is valid.
            if (lang.equals("in") && (phone.toString().startsWith("+62") || phone.toString().startsWith("0")
                    || phone.toString().startsWith("8"))) {
                valid = true;
            } else {
                // Example for "sw": "+255712345678" has 13 characters, "55712345678" is all digits
                // and it starts with "+", so it is valid.
                if (lang.equals("sw") && (phone.toString().startsWith("+") || phone.toString().startsWith("0"))) {
                    valid = true;
                } else {
                    valid = false;
                }
            }
        }
        return valid;
    }

    @Override
    public void onSelected(int status) {
        // Only HTTP 200 closes the form; any other status leaves it open with the entered text,
        // ready to be sent again.
        if (status == HttpURLConnection.HTTP_OK) {
            DTBApplication.showToast(getString(R.string.emailSent));
            finish();
        } else {
            DTBApplication.showToast(getString(R.string.emailNotSent));
            // Puts back the normal label that sendClicked replaced with the sending text.
            sendButton.setText(R.string.sendEmail);
            sendButton.setClickable(true);
            sendButton.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the layout inflates with the dark or
        // light style.
        DTBApplication.applyTheme(this);
        setContentView(R.layout.contactus);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DTBApplication.applyToolbarFont(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.contactusActivity));
        }

        nameInput = findViewById(R.id.etEmailName);
        emailInput = findViewById(R.id.etEmailAddr);
        questionInput = findViewById(R.id.etEmailQuestion);
        mobileInput = findViewById(R.id.etMobile);
        facebookInput = findViewById(R.id.etFacebook);
        sendButton = findViewById(R.id.sendEmail);

        // The button stays disabled until the watcher first finds the whole form valid.
        if (sendButton != null) {
            sendButton.setClickable(false);
            sendButton.setEnabled(false);
        }

        // The Facebook field gets no watcher, so its content never affects whether the form can be
        // sent.
        ContactFormWatcher fieldWatcher = new ContactFormWatcher();
        nameInput.addTextChangedListener(fieldWatcher);
        emailInput.addTextChangedListener(fieldWatcher);
        questionInput.addTextChangedListener(fieldWatcher);
        mobileInput.addTextChangedListener(fieldWatcher);

        // "in" shows both mobile and Facebook, "sw" shows mobile only, and every other language
        // hides both, matching the phone rules used in the watcher.
        if (!DTBApplication.getLangCode().equals("in")) {
            if (!DTBApplication.getLangCode().equals("sw")) {
                DTBTextView tvMobile = findViewById(R.id.tvMobile);
                tvMobile.setVisibility(View.GONE);
                mobileInput.setVisibility(View.GONE);
            }
            DTBTextView tvFacebook = findViewById(R.id.tvFacebook);
            tvFacebook.setVisibility(View.GONE);
            facebookInput.setVisibility(View.GONE);
        }
    }

    /**
     * Sends all five field values, hidden ones included, with the language code. On true the
     * button is locked with the sending text until onSelected runs. On false a toast names the
     * current language.
     */
    public void sendClicked(View v) {
        boolean allowed = FeedbackEmail.sendFeedback(nameInput.getText().toString(),
                emailInput.getText().toString(), questionInput.getText().toString(),
                mobileInput.getText().toString(), facebookInput.getText().toString(),
                DTBApplication.getLangCode(), this);

        if (allowed) {
            if (sendButton != null) {
                sendButton.setClickable(false);
                sendButton.setEnabled(false);
                sendButton.setText(R.string.emailSending);
            }
        } else {
            DTBApplication.showToast("Language not supported " + DTBApplication.getCurrentLang());
        }
    }

    private class ContactFormWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            Boolean validEmail = false;
            Boolean validName = false;
            Boolean validQuestion = false;
            Boolean validPhone = false;
            Boolean valid = false;

            // The name needs at least 2 characters and the question at least 7.
            if (nameInput.length() > 1) {
                nameInput.setBackgroundResource(R.drawable.etbackground);
                validName = true;
            } else {
                nameInput.setBackgroundResource(R.drawable.etbackgroundinvalid);
            }

            if (isValidEmail(emailInput.getText())) {
                emailInput.setBackgroundResource(R.drawable.etbackground);
                validEmail = true;
            } else {
                emailInput.setBackgroundResource(R.drawable.etbackgroundinvalid);
            }

            if (questionInput.length() > 6) {
                questionInput.setBackgroundResource(R.drawable.etbackground);
                validQuestion = true;
            } else {
                questionInput.setBackgroundResource(R.drawable.etbackgroundinvalid);
            }

            String langCode = DTBApplication.getLangCode();
            // The phone is checked only where its field is shown; elsewhere validPhone stays false
            // and the field is never marked.
            if (langCode.equals("in") || langCode.equals("sw")) {
                if (isValidPhone(mobileInput.getText(), langCode)) {
                    mobileInput.setBackgroundResource(R.drawable.etbackground);
                    validPhone = true;
                } else {
                    mobileInput.setBackgroundResource(R.drawable.etbackgroundinvalid);
                }
            }

            // "sw" needs email or phone, "in" needs both, and all others need email only; e.g.
            // "sw" with a valid phone and an empty email still passes this step.
            if (langCode.equals("sw")) {
                valid = (validEmail || validPhone);
            } else {
                if (langCode.equals("in")) {
                    valid = (validEmail && validPhone);
                } else {
                    valid = validEmail;
                }
            }
            // name and question are required for every language
            valid = valid && validName && validQuestion;
            // Compares with the cached state so the button is enabled or disabled only when
            // validity actually changes.
            if (formValid != valid) {
                formValid = valid;
                sendButton.setClickable(formValid);
                sendButton.setEnabled(formValid);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
