package com.w38s;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.data.SessionStore;

/**
 * The base of every screen: the screen's context and the app's session and settings store.
 */
public class BaseActivity extends AppCompatActivity
{
    protected Context context;
    protected SessionStore appHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        context = this;
        appHelper = SessionStore.getInstance(this);
        super.onCreate(savedInstanceState);
    }
}
