package com.w38s;

/**
 * The details of one deposit, opened with its "id" extra. Only a navigation target here: the
 * screen itself is not part of this program.
 */
public class DepositDetailsActivity extends BaseActivity
{
}
