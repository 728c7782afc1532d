/*
 * Tests of what the main screen does with the device location: asking for permission, turning the
 * fix into a place, uploading it to the user record and GeoFire, refusing prohibited states or a
 * denied permission, and limiting the card deck to a GeoFire radius. A Geocoder shadow answers
 * every lookup with Austin, Texas. Before each test a user is signed in, GPS is enabled and a fix
 * at 30.27, -97.74 is simulated. answerLocationRequest starts main, checks that it asked with
 * request code 10, and hands back the given answer for both permissions.
 */
package inseq.adopterandroid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Switch;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import inseq.adopterandroid.Cards.cards;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the Austin shadow for every test in this class.
 */
@Config(shadows = LocationTest.AustinGeocoder.class)
public class LocationTest extends AppTestBase {

    /** The platform Geocoder's backend, which Robolectric leaves empty: every place is in Austin. */
    @Implements(Geocoder.class)
    public static class AustinGeocoder {
        /**
         * Ignores the coordinates and maxResults and returns a single address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLocality("Austin");
            address.setAdminArea("Texas");
            address.setCountryName("United States");
            address.setCountryCode("US");
            return Collections.singletonList(address);
        }
    }

    /**
     * The two permissions answered together; their order matches the two-entry result arrays
     * passed to onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private String me;

    @Before
    public void signedInCoachInAustin() {
        me = signedInUser("cora@mail.example", "Cora", "Female");
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(-97.74);
        // The fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
    }

    private MainActivity answerLocationRequest(int answer) {
        MainActivity main = start(MainActivity.class, new Intent());
        // Main asks for location as soon as it starts, with request code 10.
        assertEquals(10, shadowOf(main).getLastRequestedPermission().requestCode);
        // Drops the activity main started on launch, so later follow calls see only what the tests
        // trigger.
        shadowOf(main).getNextStartedActivity();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Grants the permissions in the application too, so a check of the permission agrees
            // with the answer passed in.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        }
        // The permission answer is delivered by calling the callback directly, one result per
        // entry in LOCATION.
        main.onRequestPermissionsResult(10, LOCATION, new int[] {answer, answer});
        idle();
        return main;
    }

    @Test
    public void grantedLocationIsGeocodedAndUploaded() {
        answerLocationRequest(PackageManager.PERMISSION_GRANTED);
        Map<String, Object> user = (Map<String, Object>) read("users/" + me);
        // The place string joins locality, admin area and country with ", ".
        assertEquals("Austin, Texas, United States", user.get("displayedCityState"));
        assertEquals("Austin, Texas, United States", user.get("realCityState"));
        // The key prints each coordinate with 13 decimals: 30.27 becomes "30.2700000000000".
        assertEquals("lat_30.2700000000000_lon_-97.7400000000000", user.get("location"));
        assertEquals("US", ((Map<String, Object>) user.get("locationData")).get("countryCode"));
        // A "g" child under the user's geofire entry shows that the GeoFire write happened.
        assertNotNull(read("geofire/" + me + "/g"));
    }

    private static void assertMatchesBlocked(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.matchesMenuItem);
        Activity message = follow(main);
        // Without an uploaded location the matches item opens a message with locationMessage
        // instead of the matches list.
        assertEquals(Singleton.getInstance().locationMessage, text(message, R.id.information));
    }

    @Test
    public void prohibitedPlaceUploadsNothingAndBlocksMatches() throws Exception {
        // Prohibited states are keyed by admin area, so the geocoder's "Texas" matches this entry.
        put("prohibitedStates/Texas", true);
        MainActivity main = answerLocationRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("state prohibited: Texas", toast());
        assertNull(read("users/" + me + "/location"));
        // Not even the geofire node exists.
        assertNull(read("geofire"));
        assertMatchesBlocked(main);
    }

    @Test
    public void deniedPermissionUploadsNothingAndBlocksMatches() throws Exception {
        MainActivity main = answerLocationRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied for location", toast());
        assertNull(read("users/" + me + "/location"));
        assertMatchesBlocked(main);
    }

    @Test
    public void geoFireDeckDealsOnlyUsersWithinTheRadiusWithTheirDistance() throws Exception {
        // Sam is about 1.5 km from the simulated fix and Tim over a thousand km away; both have
        // GeoFire entries too.
        putUser("sam", "family", "Sam", "Near", "location", "lat_30.2800000000000_lon_-97.7500000000000");
        putUser("tim", "family", "Tim", "Far", "location", "lat_40.7000000000000_lon_-74.0000000000000");
        Singleton.getInstance().setGeofireLocation("sam", 30.28, -97.75);
        Singleton.getInstance().setGeofireLocation("tim", 40.70, -74.00);
        // Granted before main starts, so main starts without the request flow of
        // answerLocationRequest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = controller.get();
        SwipeFlingAdapterView deck = (SwipeFlingAdapterView) main.findViewById(R.id.frame);
        // With GeoFire off both users are dealt, whatever their distance.
        assertEquals(2, deck.getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.distanceMenuItem);
        Activity distance = follow(main);
        ((Switch) distance.findViewById(R.id.useGeoFire)).setChecked(true);
        type(distance, R.id.radius, "50");
        click(distance, R.id.save);
        // Main is paused and resumed after the settings screen, and the deck then reflects the
        // saved radius.
        controller.pause().resume();
        idle();

        // Only Sam lies within 50 km; his 1.5 km shows as "1 km away".
        assertEquals(1, deck.getAdapter().getCount());
        cards sam = (cards) deck.getAdapter().getItem(0);
        assertEquals("sam", sam.getUserId());
        assertEquals("1 km away", ((android.widget.TextView) deck.getSelectedView().findViewById(R.id.distance)).getText());
    }
}
