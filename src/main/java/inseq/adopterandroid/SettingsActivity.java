/*
 * Builds its form from data. After a one-time read of the logged-in user's record, showProfile
 * fills the two name fields and adds a question label and an answer field for each attribute of
 * the user's type, remembering each field by attribute name. saveProfile writes the names and
 * every remembered answer back, one child at a time, then sets editProfileMessage in MyPrefsFile
 * and closes. A Save before the read completes writes only the two names.
 */
package inseq.adopterandroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Edits the displayed names and the answers to the questions of the user's own type in
 * attributes.json. Saving sets "editProfileMessage", which lifts MainActivity's profile gate.
 */
public class SettingsActivity extends AppCompatActivity {

    private EditText mDisplayedName1, mDisplayedName2;
    private LinearLayout mQuestions;
    /**
     * Keys are attribute names and values are their answer fields. LinkedHashMap keeps insertion
     * order, so answers are saved in page order.
     */
    private final Map<String, EditText> mAnswers = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mDisplayedName1 = findViewById(R.id.displayedName1);
        mDisplayedName2 = findViewById(R.id.displayedName2);
        mQuestions = findViewById(R.id.questions);

        Button save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });

        Singleton.getLoggedInUserDb().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    showProfile(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void showProfile(DataSnapshot user) {
        mDisplayedName1.setText(Singleton.getText(user, "displayedName1"));
        mDisplayedName2.setText(Singleton.getText(user, "displayedName2"));
        try {
            // Questions are appended in indexOnPage order, so the form follows the order set in
            // attributes.json.
            for (JSONObject attribute : Singleton.getInstance().getAttributesInPageOrder(this, Singleton.getText(user, "userType"))) {
                String name = attribute.getString("name");
                TextView question = new TextView(this);
                question.setText(attribute.getString("question"));
                EditText answer = new EditText(this);
                // Each field is prefilled with the stored answer, or is empty when the user has
                // none.
                answer.setText(Singleton.getText(user, "attributesDict/" + name));
                mQuestions.addView(question);
                mQuestions.addView(answer);
                mAnswers.put(name, answer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveProfile() {
        DatabaseReference userDb = Singleton.getLoggedInUserDb();
        // Writing each child separately leaves the record's other fields untouched; a single
        // setValue on userDb would replace the whole record.
        userDb.child("displayedName1").setValue(mDisplayedName1.getText().toString());
        userDb.child("displayedName2").setValue(mDisplayedName2.getText().toString());
        for (Map.Entry<String, EditText> answer : mAnswers.entrySet()) {
            // An answer is stored at attributesDict/<name>, for example attributesDict/age, the
            // same path showProfile and DetailsActivity read from.
            userDb.child("attributesDict").child(answer.getKey()).setValue(answer.getValue().getText().toString());
        }
        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        editor.putBoolean("editProfileMessage", true);
        // commit() writes synchronously, so the flag is stored before the screen finishes.
        editor.commit();
        Singleton.showToast(this, "Profile saved");
        finish();
    }
}
