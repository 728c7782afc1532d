/*
 * Opens the address in R.string.donation_url in whatever app handles it when the donate button is
 * tapped.
 */
package inseq.adopterandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * A short text and a button that opens the donation page in the browser.
 */
public class DonateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        Button donate = findViewById(R.id.donate);
        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW lets the system pick the handler for the Uri. startActivity throws
                // ActivityNotFoundException if no app can handle it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donation_url))));
            }
        });
    }
}
