package com.w38s;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import app.settings.SettingsFragment;

/**
 * The settings screen: hosts SettingsFragment, which fetches the account and the settings order
 * itself. The fragment takes the activity in its constructor, so a recreated screen (rotation,
 * night mode) makes it through a factory.
 */
public class SettingsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory()
        {
            @NonNull
            @Override
            public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className)
            {
                if (className.equals(SettingsFragment.class.getName())) {
                    return new SettingsFragment(SettingsActivity.this, null, null);
                }
                return super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.class, null)
                    .commit();
        }
    }
}
