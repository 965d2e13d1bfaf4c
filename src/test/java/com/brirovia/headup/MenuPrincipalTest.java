package com.brirovia.headup;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuPrincipalTest {

    @Test
    public void arrancaYMuestraSusCuatroBotones() {
        MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        for (int id : new int[]{R.id.button_tiemporeal, R.id.button_configuracion, R.id.button_historico, R.id.button_acercade})
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
    }
}
