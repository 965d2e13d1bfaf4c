/*
 * Shows a fixed number of tutorial pages in a swipeable ViewPager, each page a fragment built from
 * its position and the total page count.
 */
package com.brirovia.headup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Pasa las paginas del tutorial (TutorialPagina), de la 0 a la NUM_PAGINAS - 1. La ultima pagina
 * cierra la actividad al pulsar su logo.
 */
public class Tutorial extends AppCompatActivity {

    public static final int NUM_PAGINAS = 12;

    public ViewPager mPager;

    public PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("HEADUP", "Ejecutando metodo onCreate() de Tutorial");
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tutorial);

            mPager = (ViewPager) findViewById(R.id.pager);
            // A FragmentStatePagerAdapter drops fragments that leave the pager and keeps only
            // their saved state. getItem is therefore called again, with a position from 0 to
            // NUM_PAGINAS - 1, whenever a page comes back.
            mPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return TutorialPagina.newInstance(position, NUM_PAGINAS);
                }

                @Override
                public int getCount() {
                    return NUM_PAGINAS;
                }
            };
            mPager.setAdapter(mPagerAdapter);
        } catch (Exception e) {
            Log.d("HEADUP", "Excepcion en onCreate de Tutorial: " + e);
        }
    }
}
