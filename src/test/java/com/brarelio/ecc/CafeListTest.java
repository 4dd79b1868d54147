package com.brarelio.ecc;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CafeListTest extends AppTest {

	@Test
	public void showsTheNamesSortedAndATapOpensThatCafesPage() {
		HashMap<String, String> pages = new HashMap<String, String>();
		pages.put("Zest Espresso", "https://www.loyalty.example/touch/Cafe.aspx?id=1");
		pages.put("Bean There", "https://www.loyalty.example/touch/Cafe.aspx?id=2");
		Intent intent = new Intent(app, CafeList.class).putExtra("hashmap", pages)
				.putExtra("cafelist", new String[] { "Zest Espresso", "Bean There" });
		CafeList cafes = Robolectric.buildActivity(CafeList.class, intent).setup().get();

		ListView list = cafes.getListView();
		assertEquals("Bean There", list.getAdapter().getItem(0));
		assertEquals("Zest Espresso", list.getAdapter().getItem(1));

		shadowOf(list).performItemClick(1);
		Intent browser = shadowOf(cafes).getNextStartedActivity();
		assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
		assertEquals(Utils.ACTION_PROFILE, browser.getIntExtra("action", 0));
		assertEquals("https://www.loyalty.example/touch/Cafe.aspx?id=1" + Utils.getIdentifiers(app),
				browser.getStringExtra("url"));
	}
}
