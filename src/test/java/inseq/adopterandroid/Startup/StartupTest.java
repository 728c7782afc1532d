package inseq.adopterandroid.Startup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import inseq.adopterandroid.AppTestBase;
import inseq.adopterandroid.MainActivity;
import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;
import inseq.adopterandroid.Start;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartupTest extends AppTestBase {

    @Test
    public void entryScreenShowsLogoLoginRegisterAndFacebook() throws Exception {
        Activity entry = Start.launch();
        assertTrue(entry instanceof ChooseLoginRegistrationActivity);
        assertNotNull(((android.widget.ImageView) entry.findViewById(R.id.logo)).getDrawable());
        assertEquals("Login", text(entry, R.id.login));
        assertEquals("Register", text(entry, R.id.register));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.facebook_login_button).getVisibility());
    }

    @Test
    public void registerWithEmailWritesTheRecordAndOpensMain() throws Exception {
        Activity entry = Start.launch();
        click(entry, R.id.register);
        Activity registration = follow(entry);
        RadioGroup sides = (RadioGroup) registration.findViewById(R.id.radioGroup);
        assertEquals(Singleton.getInstance().maleStringDanceCoach, ((RadioButton) sides.getChildAt(0)).getText());
        assertEquals(Singleton.getInstance().femaleStringDanceCoach, ((RadioButton) sides.getChildAt(1)).getText());

        type(registration, R.id.name, "Ana");
        type(registration, R.id.email, "ana@mail.example");
        type(registration, R.id.password, "secret1");
        type(registration, R.id.passwordConfirm, "secret1");
        sides.check(sides.getChildAt(1).getId());
        click(registration, R.id.register);

        String uid = Singleton.getUid();
        Map<String, Object> record = (Map<String, Object>) read("users/" + uid);
        assertEquals("mom", record.get("userType"));
        assertEquals("Female", record.get("sex"));
        assertEquals("Ana", record.get("displayedName1"));
        assertEquals(MainActivity.class.getName(), nextStartedName(registration));
    }
}
