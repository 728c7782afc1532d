package inseq.adopterandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InformationActivity extends AppCompatActivity {
    public TextView mTextView;
    public Button mOkButton;

    public String message = "message";
    /**
     * Each flag mirrors the boolean extra of the same name, except generalInstructions, and is
     * read again by the click handler to pick the next screen.
     */
    public boolean showWelcomeAdopter = false;
    public boolean showWelcomePet = false;
    public boolean showWelcomeRoom = false;
    public boolean showWelcomeSupport = false;
    public boolean showUserAgreementAdopter = false;
    public boolean showPrivacyPolicyAdopter = false;
    public boolean showUserAgreementForum = false;
    public boolean showPrivacyPolicyForum = false;
    public boolean showUserAgreementGeneral = false;
    public boolean showPrivacyPolicyGeneral = false;
    public boolean womanInstructions = false;
    public boolean familyInstructions = false;
    public boolean petAdopterInstructions = false;
    public boolean petAdopteeInstructions = false;
    public boolean ownerInstructions = false;
    public boolean renterInstructions = false;
    public boolean generalInstructions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        mTextView = findViewById(R.id.information);
        mOkButton = findViewById(R.id.infoOk);

        // This local hides the field of the same name, which therefore keeps its initial value.
        String message = getIntent().getStringExtra("message");
        // A non-empty message wins over every flag; all the flags then stay false, so the button
        // only closes this screen.
        if(message != null && !message.isEmpty()) {
            mTextView.setText(message);
            mOkButton.setText("Ok");
        }
        else {
            // The extra key here is "userInstructions", not the field's name.
            generalInstructions = getIntent().getBooleanExtra("userInstructions", false);

            showWelcomeAdopter = getIntent().getBooleanExtra("showWelcomeAdopter", false);
            showWelcomePet = getIntent().getBooleanExtra("showWelcomePet", false);
            showWelcomeRoom = getIntent().getBooleanExtra("showWelcomeRoom", false);
            showWelcomeSupport = getIntent().getBooleanExtra("showWelcomeSupport", false);

            showUserAgreementAdopter = getIntent().getBooleanExtra("showUserAgreementAdopter", false);
            showPrivacyPolicyAdopter = getIntent().getBooleanExtra("showPrivacyPolicyAdopter", false);
            showUserAgreementForum = getIntent().getBooleanExtra("showUserAgreementForum", false);
            showPrivacyPolicyForum = getIntent().getBooleanExtra("showPrivacyPolicyForum", false);
            showUserAgreementGeneral = getIntent().getBooleanExtra("showUserAgreementGeneral", false);
            showPrivacyPolicyGeneral = getIntent().getBooleanExtra("showPrivacyPolicyGeneral", false);

            womanInstructions = getIntent().getBooleanExtra("womanInstructions", false);
            familyInstructions = getIntent().getBooleanExtra("familyInstructions", false);
            petAdopterInstructions = getIntent().getBooleanExtra("petAdopterInstructions", false);
            petAdopteeInstructions = getIntent().getBooleanExtra("petAdopteeInstructions", false);
            ownerInstructions = getIntent().getBooleanExtra("ownerInstructions", false);
            renterInstructions = getIntent().getBooleanExtra("renterInstructions", false);


            // The first true flag in this chain decides the text, and later flags are ignored for
            // display. Example: with womanInstructions and showWelcomeAdopter both true, the
            // pregnant-woman instructions show with "Ok", yet the click handler still opens the
            // adopter agreement, because it checks showWelcomeAdopter on its own.
            if (generalInstructions) {
                mTextView.setText(Singleton.getInstance().instructionsForUser);
                mOkButton.setText("Ok");
            }
            else if(womanInstructions) {
                mTextView.setText(Singleton.getInstance().instructionsForPregnantWoman);
                mOkButton.setText("Ok");
            }
            else if(familyInstructions) {
                mTextView.setText(Singleton.getInstance().instructionsForFamily);
                mOkButton.setText("Ok");
            }
            else if(petAdopterInstructions) {
                mTextView.setText(Singleton.getInstance().instructionsForPetAdopter);
                mOkButton.setText("Ok");
            }
            else if(petAdopteeInstructions) {
                mTextView.setText(Singleton.getInstance().instructionsForPetAdoptee);
                mOkButton.setText("Ok");
            }
            else if(renterInstructions) {
                mTextView.setText(Singleton.getInstance().instructionsForRenter);
                mOkButton.setText("Ok");
            }
            else if(ownerInstructions) {
                mTextView.setText(Singleton.getInstance().instructionsForOwner);
                mOkButton.setText("Ok");
            }
            else if(showWelcomeAdopter) {
                mTextView.setText(Singleton.getInstance().welcomeMessageAdopter);
                mOkButton.setText("I agree");
            }
            else if(showWelcomeSupport) {
                mTextView.setText(Singleton.getInstance().welcomeMessageSupport);
                mOkButton.setText("I agree");
            }
            else if(showWelcomePet) {
                mTextView.setText(Singleton.getInstance().welcomeMessagePet);
                mOkButton.setText("I agree");
            }
            else if(showWelcomeRoom) {
                mTextView.setText(Singleton.getInstance().welcomeMessageRoom);
                mOkButton.setText("I agree");
            }
            else if (showUserAgreementAdopter) {
                mTextView.setText(Singleton.getInstance().userAgreementAdopter);
                mOkButton.setText("I agree");
            }
            else if (showPrivacyPolicyAdopter) {
                mTextView.setText(Singleton.getInstance().privacyPolicyAdopter);
                mOkButton.setText("I agree");
            }
            else if (showUserAgreementGeneral) {
                mTextView.setText(Singleton.getInstance().userAgreementGeneral);
                mOkButton.setText("I agree");
            }
            else if (showPrivacyPolicyGeneral) {
                mTextView.setText(Singleton.getInstance().privacyPolicyGeneral);
                mOkButton.setText("I agree");
            }
            else {
                // No flag matched, so the button keeps whatever label the layout gives it.
                mTextView.setText("welcome to this app");
            }
        }

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each branch starts a fresh InformationActivity carrying exactly one flag, which
                // makes the next screen take its matching branch above.
                if (showWelcomeAdopter) {
                    Intent intent = new Intent(InformationActivity.this, InformationActivity.class);
                    intent.putExtra("showUserAgreementAdopter", true);
                    startActivity(intent);
                }
                else if (showWelcomePet || showWelcomeRoom || showWelcomeSupport) {
                    Intent intent = new Intent(InformationActivity.this, InformationActivity.class);
                    intent.putExtra("showUserAgreementGeneral", true);
                    startActivity(intent);
                }
                else if (showUserAgreementAdopter) {
                    Intent intent = new Intent(InformationActivity.this, InformationActivity.class);
                    intent.putExtra("showPrivacyPolicyAdopter", true);
                    startActivity(intent);
                }
                else if (showUserAgreementGeneral) {
                    Intent intent = new Intent(InformationActivity.this, InformationActivity.class);
                    intent.putExtra("showPrivacyPolicyGeneral", true);
                    startActivity(intent);
                }
                // Runs on every click, after any new screen is started, so each step leaves the
                // back stack and pressing Back does not return to a text already agreed to.
                finish();
            }
        });
    }
}
