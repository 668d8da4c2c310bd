package com.w38s;

/**
 * The details of one transaction (extra "id"), opened from the transaction list and after an
 * order. Only a navigation target here: its screen is not part of the sources.
 */
public class TransactionDetailsActivity extends BaseActivity
{
}
