/*
 * Builds one page of a swipeable tutorial as a fragment. newInstance stores the page index and the
 * page count in the arguments bundle, onCreate copies them into fields, and onCreateView uses
 * those fields to fill the page counter and pick the image. Index 11 is the closing page: its
 * texts change, and tapping its logo closes the host activity.
 */
package com.brirovia.headup;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialPagina extends Fragment {

    public int position;
    public int max;

    /**
     * Position and max go into the arguments bundle rather than a constructor, because the
     * framework restores arguments when it recreates the fragment. If building the bundle throws,
     * the caller gets null.
     */
    public static TutorialPagina newInstance(int position, int max) {
        Log.d("HEADUP", "Ejecutando metodo newInstance() del fragmento de tutorial");
        TutorialPagina pag = null;
        try {
            pag = new TutorialPagina();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putInt("max", max);
            pag.setArguments(args);
        } catch (Exception e){
            Log.d("HEADUP", "Excepcion en newInstance: " + e);
            pag = null;
        }

        return pag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("HEADUP", "Ejecutando metodo onCreate() del fragmento de tutorial");
        try {
            super.onCreate(savedInstanceState);
            // With no arguments, both fields fall back to 1, so the page shows tut2 and the
            // counter reads "2/1".
            position = getArguments() != null ? getArguments().getInt("position"):1;
            max = getArguments() != null ? getArguments().getInt("max"):1;
        } catch (Exception e){
            Log.d("HEADUP", "Excepcion en onCreate de TutorialPagina: " + e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("HEADUP", "Ejecutando metodo onCreateView() del fragmento de tutorial");
        View v = null;
        try {
            v = inflater.inflate(R.layout.tutorial_pagina, container, false);

            // Position is zero-based, so the counter adds one; with position 0 and max 12 it reads
            // "1/12".
            View tv = v.findViewById(R.id.contador_paginas);
            ((TextView) tv).setText((position + 1) + "/" + max);

            View image = v.findViewById(R.id.tutorial_imagen);
            // Positions 4 and 5 use tut4a and tut4b, so from position 6 on the image number is one
            // less than the position. Any other position shows the brirovia image.
            switch (position) {
                case 0:
                    ((ImageView) image).setImageResource(R.drawable.tut1);
                    break;
                case 1:
                    ((ImageView) image).setImageResource(R.drawable.tut2);
                    break;
                case 2:
                    ((ImageView) image).setImageResource(R.drawable.tut3);
                    break;
                case 3:
                    ((ImageView) image).setImageResource(R.drawable.tut4);
                    break;
                case 4:
                    ((ImageView) image).setImageResource(R.drawable.tut4a);
                    break;
                case 5:
                    ((ImageView) image).setImageResource(R.drawable.tut4b);
                    break;
                case 6:
                    ((ImageView) image).setImageResource(R.drawable.tut5);
                    break;
                case 7:
                    ((ImageView) image).setImageResource(R.drawable.tut6);
                    break;
                case 8:
                    ((ImageView) image).setImageResource(R.drawable.tut7);
                    break;
                case 9:
                    ((ImageView) image).setImageResource(R.drawable.tut8);
                    break;
                case 10:
                    ((ImageView) image).setImageResource(R.drawable.tut9);
                    break;
                case 11:
                    // The closing page reuses the counter view for the second closing message,
                    // replacing the "12/max" text set a few lines above.
                    View tv2 = v.findViewById(R.id.cabecera);
                    ((TextView) tv2).setText(getActivity().getResources().getString(R.string.tutorial_finalizado_1));
                    ((TextView) tv).setText(getActivity().getResources().getString(R.string.tutorial_finalizado_2));
                    ((ImageView) image).setImageResource(R.drawable.logo_transparente_mod);
                    // Hacer que cuando se pulse sobre el logo la actividad finalice
                    ((ImageView) image).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the logo finishes the host activity, which ends the tutorial
                            // from its last page.
                            getActivity().finish();
                        }
                    });
                    break;
                default:
                    ((ImageView) image).setImageResource(R.drawable.brirovia);
            }
        } catch (Resources.NotFoundException e) {
            // Only a missing resource is caught here; the method then returns a null view, so the
            // page shows nothing. A failed cast or any other exception is not caught by this
            // block.
            Log.d("HEADUP", "Excepcion en onCreateView de TutorialPagina: " + e);
            v = null;
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("HEADUP", "Ejecutando metodo onActivityCreated() del fragmento de tutorial");
    }

}
