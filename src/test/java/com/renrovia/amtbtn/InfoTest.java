/*
 * Checks the info tab. It holds five cards; the first card hides its service line and the second
 * hides its fax line. Tapping the second card's address opens a geo: map intent at the coordinates
 * that the geocoder stub gives for that address, labelled with the card's title.
 */
package com.renrovia.amtbtn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovia.amtbtn.host.Phone;
import com.renrovia.amtbtn.host.PhoneGeocoder;
import com.renrovia.amtbtn.host.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    @Test
    public void addressOpensTheMapAtItsGeocodedPlace() {
        StubServer.start();
        Main main = Phone.start();
        Taps.tab(main, 4);
        ViewGroup cards = (ViewGroup) ((ViewGroup) main.findViewById(R.id.list_tab_info)).getChildAt(0);
        assertEquals(5, cards.getChildCount());
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.text_tab_info_service).getVisibility());
        View card = cards.getChildAt(1);
        assertEquals(View.GONE, card.findViewById(R.id.text_tab_info_fax).getVisibility());
        assertEquals("範例分處甲", ((TextView) card.findViewById(R.id.text_tab_info_title)).getText().toString());

        // The stub answers only this exact address string, trailing newline included, so the
        // lookup succeeds only if the app passes the address text as shown on the card.
        PhoneGeocoder.place("範例市乙區二路2號\n", 22.5, 120.25);
        card.findViewById(R.id.text_tab_info_address).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Both the map centre and the query point are the geocoded latitude and longitude,
        // 22.5,120.25, with the card title in parentheses.
        assertEquals("geo:22.5,120.25?q=22.5,120.25(範例分處甲)", map.getData().toString());
    }
}
