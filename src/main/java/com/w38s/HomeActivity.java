package com.w38s;

/**
 * The home screen. Only a navigation target here: its screen is not part of the sources.
 */
public class HomeActivity extends BaseActivity
{
}
