package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void aWonAuctionIsBookedAndTheServerPricesTheChosenDates() throws Exception {
		stub.signIn();
		Robolectric.buildActivity(MiCuentaActivity.class).setup();
		Intent in = new Intent().putExtra("descripcion", "").putExtra("titulo", "Won").putExtra("tipo_listado", "award");
		Md_listadosActivity won = Robolectric.buildActivity(Md_listadosActivity.class, in).setup().get();
		won.findViewById(R.id.layout_comenzar_reserva).performClick();
		Intent step1 = shadowOf(won).getNextStartedActivity();
		assertEquals(ReservaActivity.class.getName(), step1.getComponent().getClassName());

		ReservaActivity reserva = Robolectric.buildActivity(ReservaActivity.class, step1).setup().get();
		Calendar day = Calendar.getInstance();
		day.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(step1.getStringExtra("desde")));
		int month = day.get(Calendar.MONTH);
		day.add(Calendar.DAY_OF_MONTH, 2);
		if (day.get(Calendar.MONTH) != month) reserva.findViewById(R.id.nextMonth).performClick();
		View cell = reserva.findViewById(R.id.reserva_calendario)
				.findViewWithTag(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(day.getTime()));
		cell.performClick();
		assertEquals("95.0", ((TextView) reserva.findViewById(R.id.new_precio_reserva)).getText().toString());
	}
}
