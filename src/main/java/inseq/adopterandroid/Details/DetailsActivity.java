/*
 * Fills a profile screen in two stages. onCreate shows the placeholder photo and wires the chat
 * request button. Then a one-time read of users/<userId> hands the snapshot to showUser, which
 * sets names, city/state, distance, photo and attribute lines. The button writes nothing itself:
 * it raises the shared swipeIsChatRequest flag and swipes the deck's top card right through
 * Singleton.flingContainerGlobal, so the swiping screen's own right-swipe handling runs, and then
 * it closes this screen.
 */
package inseq.adopterandroid.Details;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import inseq.adopterandroid.Cards.arrayAdapter;
import inseq.adopterandroid.R;
import inseq.adopterandroid.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;


/**
 * The whole profile of the user whose card was tapped (extra "userId"), with a button that sends
 * that card right as a chat request.
 */
public class DetailsActivity extends AppCompatActivity {

    private TextView mName, mCityState, mDistance, mAttributes;
    private ImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        mName = findViewById(R.id.name);
        mCityState = findViewById(R.id.cityState);
        mDistance = findViewById(R.id.distance);
        mAttributes = findViewById(R.id.attributes);
        mImage = findViewById(R.id.image);
        // The placeholder stays in place when the user has no imageVec entry or the download URL
        // never arrives.
        arrayAdapter.setImage(mImage, "default");

        Button chatRequest = findViewById(R.id.chatRequest);
        chatRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity's right-swipe handler makes the connection for a chat request.
                Singleton.getInstance().swipeIsChatRequest = true;
                // The flag is set before the swipe starts, so it is already true when the
                // right-swipe handling reads it. flingContainerGlobal must already hold the deck
                // view.
                Singleton.getInstance().flingContainerGlobal.getTopCardListener().selectRight();
                finish();
            }
        });

        // The activity has to be started with a "userId" extra; without any extras, getExtras()
        // returns null and this line throws.
        String userId = getIntent().getExtras().getString("userId");
        // The record is read once; later changes to it are not shown while the screen is open.
        Singleton.getCurrentUserDb(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing user record leaves the placeholder photo and the layout's default
                // texts.
                if (dataSnapshot.exists()) {
                    showUser(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void showUser(DataSnapshot user) {
        // The two parts are always joined with a space, so a missing second name leaves a trailing
        // space, for example "Ann ".
        mName.setText(Singleton.getText(user, "displayedName1") + " " + Singleton.getText(user, "displayedName2"));
        mCityState.setText(Singleton.getText(user, "displayedCityState"));
        if (user.hasChild("location")) {
            // The distance is computed from Singleton's stored latitude and longitude, not from
            // the user's record alone.
            mDistance.setText(Singleton.getDistanceStringUsingLocationString(Singleton.getText(user, "location")));
        }
        if (user.hasChild("imageVec/0/imagePath")) {
            // The storage path is turned into a download URL asynchronously. Passing the activity
            // ties the listener to its lifecycle, so the listener is removed when the activity
            // stops.
            Singleton.getStorageRef().child(Singleton.getText(user, "imageVec/0/imagePath")).getDownloadUrl()
                    .addOnSuccessListener(this, new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            arrayAdapter.setImage(mImage, uri.toString());
                        }
                    });
        }
        // Every attribute of the user's own type, in page order, as "title: value".
        List<String> lines = new ArrayList<>();
        try {
            // A JSONException stops the loop but is caught after it, so the lines gathered before
            // the failure are still shown.
            for (JSONObject attribute : Singleton.getInstance().getAttributesInPageOrder(this, Singleton.getText(user, "userType"))) {
                // Each line joins the attribute's title with the user's stored answer, for example
                // "Age" and "30" give "Age: 30". An unanswered attribute gives "Age: ".
                lines.add(attribute.getString("profileTitle") + ": "
                        + Singleton.getText(user, "attributesDict/" + attribute.getString("name")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty list sets an empty text.
        mAttributes.setText(TextUtils.join("\n", lines));
    }
}
