/*
 * Defines an information screen whose handler methods each take a View, the signature Android uses
 * for layout click handlers. One handler starts the tutorial activity, two open a fixed web
 * address and two show a dialog listing resource-defined links. A tapped dialog entry or a fixed
 * address is handed to the system as an ACTION_VIEW intent. The handlers keep no shared state and
 * need no call order beyond onCreate having run first.
 */
package com.brirovia.headup;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

public class Informacion extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // One try wraps the whole setup, so an exception from any action bar call skips
        // setContentView and is only logged.
        try {
            super.onCreate(savedInstanceState);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo_actionbar_transparente_mod);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

            setContentView(R.layout.activity_informacion);
        }catch (Exception e) {
            Log.d("HEADUP", "Excepcion en onCreate de Informacion: "+e);
        }
    }

    public void abrirTutorial(View view){
        try {
            Intent intent = new Intent(this, Tutorial.class);
            startActivity(intent);
        }catch (Exception e){
            Log.d("HEADUP", "Excepcion en abrirTutorial: "+e);
        }
    }

    public void abrirEnlaces(View view){
        Log.d("HEADUP", "Ejecutando metodo abrirEnlaces");
        try {
            // Display names and URLs are parallel arrays of nine entries each: position i in
            // listaParaMostrar labels position i in listaURL, so adding or removing a link means
            // editing both in the same order.
            final String[] listaParaMostrar= { getResources().getString(R.string.URL1_name),
                    getResources().getString(R.string.URL2_name), getResources().getString(R.string.URL3_name),
                    getResources().getString(R.string.URL4_name), getResources().getString(R.string.URL5_name),
                    getResources().getString(R.string.URL6_name), getResources().getString(R.string.URL7_name),
                    getResources().getString(R.string.URL8_name), getResources().getString(R.string.URL9_name)};
            final String[] listaURL = { getResources().getString(R.string.URL1), getResources().getString(R.string.URL2),
                    getResources().getString(R.string.URL3), getResources().getString(R.string.URL4),
                    getResources().getString(R.string.URL5), getResources().getString(R.string.URL6),
                    getResources().getString(R.string.URL7), getResources().getString(R.string.URL8),
                    getResources().getString(R.string.URL9)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.seleccionar_elnace)
                    .setItems(listaParaMostrar, new DialogInterface.OnClickListener() {
                        // which is the zero-based position of the tapped row, so tapping the third
                        // entry gives which 2 and opens the URL3 resource.
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("HEADUP", "Seleccionado enlace en la posicion "+ which +", que es: "
                                    + listaParaMostrar[which]);
                            String link = listaURL[which];
                            // The listener runs after abrirEnlaces has returned, so the
                            // surrounding try/catch does not cover an exception thrown here, such
                            // as ActivityNotFoundException when no app can view the URI.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(browserIntent);
                        }
                    });
            // The dialog is built and shown on each call, so repeated taps open a fresh dialog
            // from freshly read resources.
            AlertDialog dialog = builder.create();
            dialog.show();
        }catch (Exception e) {
            Log.d("HEADUP", "Excepcion en abrirEnlaces: "+e);
        }
    }

    public void abrirEnlaceBrirovia(View view){
        Log.d("HEADUP", "Ejecutando metodo abrirEnlaceBrirovia");
        try {
            // This address is a literal in code rather than a string resource, unlike the links in
            // abrirEnlaces.
            String link = "http://www.maker.example";
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(browserIntent);
        }catch (Exception e) {
            Log.d("HEADUP", "Excepcion en abrirEnlaceBrirovia: "+e);
        }
    }

    public void abrirEnlaceInvenciona(View view){
        Log.d("HEADUP", "Ejecutando metodo abrirEnlaceInvenciona");
        try {
            String link = "http://www.partner.example/";
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(browserIntent);
        }catch (Exception e) {
            Log.d("HEADUP", "Excepcion en abrirEnlaceInvenciona: "+e);
        }
    }

    /**
     * Follows the same dialog pattern as abrirEnlaces, with four PDF entries and the same dialog
     * title.
     */
    public void abrirPdf(View view){
        try {
            Log.d("HEADUP", "Ejecutando metodo abrirPdf");
            final String[] listaParaMostrar= { getResources().getString(R.string.URLPDF0_name),
                    getResources().getString(R.string.URLPDF1_name), getResources().getString(R.string.URLPDF2_name),
                    getResources().getString(R.string.URLPDF3_name)};
            // Must stay aligned with listaParaMostrar: position 0 labels URLPDF0, position 3
            // labels URLPDF3, and which indexes both arrays.
            final String[] listaURL = { getResources().getString(R.string.URLPDF0), getResources().getString(R.string.URLPDF1),
                    getResources().getString(R.string.URLPDF2), getResources().getString(R.string.URLPDF3)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.seleccionar_elnace)
                    .setItems(listaParaMostrar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("HEADUP", "Seleccionado enlace en la posicion "+ which +", que es: "
                                    + listaParaMostrar[which]);
                            String link = listaURL[which];
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            // As in abrirEnlaces, this starts the viewer from inside the listener,
                            // outside the try block, so a failure here is not logged by abrirPdf.
                            startActivity(browserIntent);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }catch (Exception e) {
            Log.d("HEADUP", "Excepcion en abrirPdf: "+e);
        }
    }
}
