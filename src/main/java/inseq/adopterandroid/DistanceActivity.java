/*
 * Edits two settings kept in the MyPrefsFile preferences. The switch writes useGeoFire the moment
 * it flips and raises Singleton.useGeoFireDidToggle. The radius is written only when Save succeeds
 * in parsing it as a float.
 */
package inseq.adopterandroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

/**
 * Turns the GeoFire search on or off and sets its radius in km, both kept in "MyPrefsFile",
 * where MainActivity.getNewMatches reads them.
 */
public class DistanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance);

        final SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        Switch useGeoFire = findViewById(R.id.useGeoFire);
        final EditText radius = findViewById(R.id.radius);
        // Shows the stored values, falling back to false and to Singleton.defaultRadius when
        // nothing has been saved yet.
        useGeoFire.setChecked(settings.getBoolean("useGeoFire", false));
        radius.setText(String.valueOf(settings.getFloat("geoFireRadius", Singleton.defaultRadius)));

        useGeoFire.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, so the new value is stored before the flag below
                // is raised.
                settings.edit().putBoolean("useGeoFire", isChecked).commit();
                // MainActivity reloads the deck when it resumes.
                Singleton.useGeoFireDidToggle = true;
            }
        });

        Button save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Any text Float.parseFloat accepts is stored: "5" gives 5.0 and "5.5" gives
                    // 5.5, and negatives also pass. Empty or non-numeric text throws
                    // NumberFormatException and reaches the toast.
                    settings.edit().putFloat("geoFireRadius", Float.parseFloat(radius.getText().toString())).commit();
                    // The screen closes only after a successful save; after a bad entry it stays
                    // open for another try.
                    finish();
                } catch (NumberFormatException e) {
                    Singleton.showToast(DistanceActivity.this, "Enter the radius in km");
                }
            }
        });
    }
}
