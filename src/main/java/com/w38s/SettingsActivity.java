package com.w38s;

import android.os.Bundle;

import app.settings.SettingsFragment;

/**
 * The settings screen: hosts SettingsFragment, which fetches the account and the settings order
 * itself.
 */
public class SettingsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment(this, null, null))
                .commit();
    }
}
