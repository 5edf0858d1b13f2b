/*
 * Drives the contact form through MainActivity's menu against the in-process test server. It
 * covers a successful send, a failed one with the server stopped, a language with no destination,
 * and the per-language rules that enable the send button.
 */
package org.calrovio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /**
     * Starts MainActivity in the given language, taps the contact menu item and takes the
     * ContactUsActivity it started.
     */
    private static ContactUsActivity open(String lang) {
        MainActivity main = Run.main(lang);
        shadowOf(main).clickMenuItem(R.id.contactUs);
        return Run.next(main, ContactUsActivity.class);
    }

    /**
     * Sets four fields and reports whether the form's own checks now enable sending; the Facebook
     * field is left untouched.
     */
    private static boolean fill(ContactUsActivity form, String name, String email, String question, String mobile) {
        ((EditText) form.findViewById(R.id.etEmailName)).setText(name);
        ((EditText) form.findViewById(R.id.etEmailAddr)).setText(email);
        ((EditText) form.findViewById(R.id.etEmailQuestion)).setText(question);
        ((EditText) form.findViewById(R.id.etMobile)).setText(mobile);
        return form.findViewById(R.id.sendEmail).isEnabled();
    }

    @Test
    public void sentFormReachesTheMailServer() {
        ContactUsActivity form = open("en");
        // English shows neither the phone field nor the Facebook field.
        assertEquals(View.GONE, form.findViewById(R.id.etMobile).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.etFacebook).getVisibility());
        assertFalse(form.findViewById(R.id.sendEmail).isEnabled());
        assertTrue(fill(form, "Jo", "jo@example.com", "Who is Jesus?", ""));
        // Counted first so that the new mail is found at this index, whatever earlier tests sent.
        int before = TestApp.server.mails.size();
        form.findViewById(R.id.sendEmail).performClick();
        // While the request runs, the button shows the sending label.
        assertEquals(form.getString(R.string.emailSending), Run.text(form, R.id.sendEmail));
        // Lets the background request and its result handler finish.
        Run.idle();
        assertEquals(form.getString(R.string.emailSent), Run.toast());
        assertTrue(form.isFinishing());
        String mail = TestApp.server.mails.get(before);
        assertTrue(mail, mail.contains("feedback-en@calrovio.example") && mail.contains("Who is Jesus?"));
    }

    @Test
    public void formIsNotSentWithoutServerOrDestination() throws Exception {
        ContactUsActivity form = open("en");
        fill(form, "Jo", "jo@example.com", "Who is Jesus?", "");
        // With no server the request gets no answer; the finally block restarts the server so that
        // later tests still have one.
        TestApp.server.stop();
        try {
            form.findViewById(R.id.sendEmail).performClick();
            Run.idle();
        } finally {
            TestApp.startServer();
        }
        assertEquals(form.getString(R.string.emailNotSent), Run.toast());
        assertFalse(form.isFinishing());
        // it can be sent again
        assertTrue(form.findViewById(R.id.sendEmail).isEnabled());
        assertEquals(form.getString(R.string.sendEmail), Run.text(form, R.id.sendEmail));

        // This language has no destination, so nothing is sent and the toast appears without
        // idling the looper.
        form = open("tr");
        fill(form, "Jo", "jo@example.com", "Who is Jesus?", "");
        form.findViewById(R.id.sendEmail).performClick();
        assertEquals("Language not supported tr", Run.toast());
    }

    @Test
    public void fieldRulesPerLanguage() {
        ContactUsActivity form = open("en");
        // Each line breaks one rule on its own: a one-letter name, an address with no dot after
        // the @, and a four-letter question.
        assertFalse(fill(form, "J", "jo@example.com", "Who is Jesus?", ""));
        assertFalse(fill(form, "Jo", "jo@example", "Who is Jesus?", ""));
        assertFalse(fill(form, "Jo", "jo@example.com", "Who?", ""));

        // Indonesian: e-mail and phone (+62, 0 or 8 first), Facebook shown
        form = open("in");
        assertEquals(View.VISIBLE, form.findViewById(R.id.etFacebook).getVisibility());
        // Both accepted prefixes pass, at 10 and at 8 characters, while a leading 9 fails.
        assertTrue(fill(form, "Jo", "jo@example.com", "Who is Jesus?", "+628123456"));
        assertTrue(fill(form, "Jo", "jo@example.com", "Who is Jesus?", "08123456"));
        assertFalse(fill(form, "Jo", "jo@example.com", "Who is Jesus?", "98123456"));
        // For this language the e-mail is required even when a phone number is given.
        assertFalse(fill(form, "Jo", "", "Who is Jesus?", "08123456"));
        // Six characters and sixteen characters both fail, as does a letter among the digits.
        assertFalse(fill(form, "Jo", "jo@example.com", "Who is Jesus?", "081234"));
        assertFalse(fill(form, "Jo", "jo@example.com", "Who is Jesus?", "0812345678901234"));
        assertFalse(fill(form, "Jo", "jo@example.com", "Who is Jesus?", "0812a456"));

        // Swahili: e-mail or phone (+ or 0 first), no Facebook
        form = open("sw");
        assertEquals(View.VISIBLE, form.findViewById(R.id.etMobile).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.etFacebook).getVisibility());
        // Either contact alone is enough here, but a number starting with 8 is rejected for this
        // language.
        assertTrue(fill(form, "Jo", "", "Who is Jesus?", "+255712345"));
        assertTrue(fill(form, "Jo", "jo@example.com", "Who is Jesus?", ""));
        assertFalse(fill(form, "Jo", "", "Who is Jesus?", "8712345"));
    }
}
