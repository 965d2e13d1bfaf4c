/*
 * Tests the tutorial pager and the information screen. A page is reached by setting the pager
 * position and idling the main looper, then found among the fragment manager's fragments by its
 * position. Each of the first eleven pages must show its counter and its image in IMAGENES order;
 * the twelfth shows the end texts and a logo that finishes the activity when clicked. The
 * information screen is driven by clicking buttons found by their text, and each started intent is
 * checked: Tutorial, the two web pages, and for the link and PDF lists, that item i opens URL i.
 */
package com.brirovia.headup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialInformacionTest extends Pruebas {

    /**
     * Expected image of each page in page order; the twelfth is the logo of the last page.
     */
    private static final int[] IMAGENES = {R.drawable.tut1, R.drawable.tut2, R.drawable.tut3, R.drawable.tut4, R.drawable.tut4a,
            R.drawable.tut4b, R.drawable.tut5, R.drawable.tut6, R.drawable.tut7, R.drawable.tut8, R.drawable.tut9, R.drawable.logo_transparente_mod};

    private static View pagina(Tutorial tutorial, int posicion) {
        // false skips the smooth scroll, and idling the looper lets the pager attach the page's
        // fragment before it is searched.
        tutorial.mPager.setCurrentItem(posicion, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The pager also keeps neighbouring pages, so several fragments exist and the one whose
        // position matches is returned.
        for (Fragment fragmento : tutorial.getSupportFragmentManager().getFragments())
            if (((TutorialPagina) fragmento).position == posicion) return fragmento.getView();
        throw new AssertionError("Sin pagina " + posicion);
    }

    private static String texto(View pagina, int id) {
        return ((TextView) pagina.findViewById(id)).getText().toString();
    }

    @Test
    public void docePaginasConSuImagenYContadorYElLogoFinalLoCierra() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        assertEquals(12, tutorial.mPagerAdapter.getCount());
        for (int i = 0; i < 11; i++) {
            View pagina = pagina(tutorial, i);
            // For page index 0 the counter reads 1/12, so the number shown is the index plus one.
            assertEquals((i + 1) + "/12", texto(pagina, R.id.contador_paginas));
            assertEquals(IMAGENES[i], shadowOf(((ImageView) pagina.findViewById(R.id.tutorial_imagen)).getDrawable()).getCreatedFromResId());
        }
        View ultima = pagina(tutorial, 11);
        assertEquals(tutorial.getString(R.string.tutorial_finalizado_1), texto(ultima, R.id.cabecera));
        // On the last page the counter view shows the second end text instead of a number.
        assertEquals(tutorial.getString(R.string.tutorial_finalizado_2), texto(ultima, R.id.contador_paginas));
        ImageView logo = ultima.findViewById(R.id.tutorial_imagen);
        assertEquals(R.drawable.logo_transparente_mod, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertFalse(tutorial.isFinishing());
        logo.performClick();
        // isFinishing becomes true only after the logo click; it was checked false just before.
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void informacionAbreElTutorialYLasDosWebs() {
        Informacion informacion = Robolectric.buildActivity(Informacion.class).setup().get();
        pulsar(informacion, R.string.info_tutorial);
        // getNextStartedActivity returns the started intents in order, so each button's intent is
        // read right after its click.
        assertEquals(Tutorial.class.getName(), shadowOf(informacion).getNextStartedActivity().getComponent().getClassName());
        pulsar(informacion, R.string.info_web_fabricante);
        Intent web = shadowOf(informacion).getNextStartedActivity();
        // The web buttons start ACTION_VIEW intents whose data is the site address.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.maker.example", web.getDataString());
        pulsar(informacion, R.string.info_web_colaborador);
        assertEquals("http://www.partner.example/", shadowOf(informacion).getNextStartedActivity().getDataString());
    }

    @Test
    public void cadaEnlaceYCadaPdfAbreLaUrlDeSuMismaPosicion() {
        Informacion informacion = Robolectric.buildActivity(Informacion.class).setup().get();
        int[] nombres = {R.string.URL1_name, R.string.URL2_name, R.string.URL3_name, R.string.URL4_name, R.string.URL5_name,
                R.string.URL6_name, R.string.URL7_name, R.string.URL8_name, R.string.URL9_name};
        int[] urls = {R.string.URL1, R.string.URL2, R.string.URL3, R.string.URL4, R.string.URL5, R.string.URL6, R.string.URL7,
                R.string.URL8, R.string.URL9};
        int[] nombresPdf = {R.string.URLPDF0_name, R.string.URLPDF1_name, R.string.URLPDF2_name, R.string.URLPDF3_name};
        int[] urlsPdf = {R.string.URLPDF0, R.string.URLPDF1, R.string.URLPDF2, R.string.URLPDF3};
        comprobarLista(informacion, R.string.info_enlaces, nombres, urls);
        comprobarLista(informacion, R.string.info_pdf, nombresPdf, urlsPdf);
    }

    private static void comprobarLista(Informacion informacion, int boton, int[] nombres, int[] urls) {
        for (int i = 0; i < nombres.length; i++) {
            // The list dialog is opened again for each index, so every item is chosen from a fresh
            // dialog and its intent is read on its own.
            pulsar(informacion, boton);
            ListView lista = ((AlertDialog) ultimoDialogo()).getListView();
            assertEquals(nombres.length, lista.getAdapter().getCount());
            assertEquals(informacion.getString(nombres[i]), lista.getAdapter().getItem(i).toString());
            shadowOf(lista).performItemClick(i);
            Intent enlace = shadowOf(informacion).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, enlace.getAction());
            // Name and address are matched by index, so a list whose order differs from the URL
            // resources fails here.
            assertEquals(informacion.getString(urls[i]), enlace.getDataString());
        }
    }
}
