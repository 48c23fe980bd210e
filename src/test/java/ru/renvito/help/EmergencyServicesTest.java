/*
 * Opens the emergency services screen from the main screen's button and checks that each of its
 * four service buttons starts a dial intent, not a call, for tel:112.
 */
package ru.renvito.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmergencyServicesTest {
    @Test
    public void everyServiceButtonDials112() throws Exception {
        ActivityMain main = Device.launch(null);
        main.findViewById(R.id.bEmergencyServices).performClick();
        ActivityEmergencyServices services = Device.follow(main, ActivityEmergencyServices.class);
        for (int id : new int[] {R.id.bPolice, R.id.bAmbulance, R.id.bMOE, R.id.bFire}) {
            services.findViewById(id).performClick();
            // Each click must queue its own started activity; reading the next one consumes it
            // before the following button.
            Intent dial = shadowOf(services).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:112", dial.getDataString());
        }
    }
}
