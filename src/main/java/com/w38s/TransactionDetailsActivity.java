package com.w38s;

/**
 * The details of a transaction (extra "id", and "data" with a reply already fetched).
 */
public class TransactionDetailsActivity extends BaseActivity
{
}
