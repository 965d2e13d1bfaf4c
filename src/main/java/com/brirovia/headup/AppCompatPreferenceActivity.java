/*
 * Gives a framework PreferenceActivity the AppCompat action bar by creating one AppCompatDelegate
 * on first use and forwarding the activity's lifecycle callbacks and content view to it.
 * getSupportActionBar reads the bar from that same delegate.
 */
package com.brirovia.headup;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

/**
 * PreferenceActivity con la ActionBar de AppCompat, obtenida de un AppCompatDelegate al que se le
 * pasan los eventos del ciclo de vida de la actividad.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BRIROVIA", "Ejecutando metodo onCreate() de AppCompatPreferenceActivity");
        try {
            // The view factory and the delegate's onCreate run before super.onCreate, so AppCompat
            // is in place before any view is inflated. If either throws, the exception is only
            // logged and creation goes on.
            getDelegate().installViewFactory();
            getDelegate().onCreate(savedInstanceState);
        } catch (Exception e) {
            Log.d("BRIROVIA", "Excepcion en onCreate de AppCompatPreferenceActivity: " + e);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Routing the layout through the delegate places it inside the AppCompat decor that holds
        // the action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    private AppCompatDelegate getDelegate() {
        // The delegate is created once with no callback and then reused, so every forwarded call
        // reaches the same delegate.
        if (delegado == null) delegado = AppCompatDelegate.create(this, null);
        return delegado;
    }
}
