/*
 * Lists the signed-in account's transactions of one status that match a search filter, loading
 * them with one API call each time the view is created. onViewCreated builds the request from the
 * session's default parameters plus the status and filter fields. It posts the request and, in the
 * callback, either fills a fresh TransactionAdapter or shows a message in place of the list. When
 * a ResponseListener is supplied, the same call also asks for the bottom menu, and the raw reply
 * is handed to that listener after the list is handled.
 */
package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kimnoon.cell.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.data.SessionStore;
import app.data.Transaction;
import app.list.TransactionAdapter;
import app.util.ApiClient;
import model.SearchFilter;

/**
 * One tab of the transaction list: asks the API for the signed-in account's transactions of one
 * status that match the search, and lists them. With a response listener it also asks for the
 * bottom menu and hands the whole reply to that listener.
 */
public class TransactionsFragment extends Fragment
{
    /**
     * Receives the whole reply string. It is called after the list has been handled, even when
     * success was false or parsing failed, but never on a transport error.
     */
    public interface ResponseListener
    {
        void onResponse(String json);
    }

    /**
     * Sent as requests[transactions][status], so each instance shows one status.
     */
    private final String status;
    private final SearchFilter searchFilter;
    /**
     * May be null. Only a non-null listener adds the bottom_menu request and receives the reply.
     */
    private final ResponseListener responseListener;
    /**
     * Attached to the adapter created in onViewCreated, so row events reach it.
     */
    private final TransactionAdapter.TransactionListener transactionListener;

    public TransactionsFragment(String status, SearchFilter searchFilter, ResponseListener responseListener,
                                TransactionAdapter.TransactionListener transactionListener)
    {
        this.status = status;
        this.searchFilter = searchFilter;
        this.responseListener = responseListener;
        this.transactionListener = transactionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.transactions_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView message = view.findViewById(R.id.message);
        TransactionAdapter adapter = new TransactionAdapter(false);
        adapter.setListener(transactionListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        SessionStore session = SessionStore.getInstance(requireContext());
        // The filter values sit under nested requests[transactions][...] form keys beside the
        // session defaults.
        Map<String, String> params = session.getDefaultParams();
        params.put("requests[transactions][status]", status);
        params.put("requests[transactions][product]", searchFilter.getKey());
        params.put("requests[transactions][sid]", searchFilter.getSid());
        params.put("requests[transactions][from_date]", searchFilter.getFromDate());
        params.put("requests[transactions][to_date]", searchFilter.getToDate());
        if (responseListener != null) {
            // Asks for a second section in the same call, so the listener can read the bottom menu
            // from the one reply.
            params.put("requests[0]", "bottom_menu");
        }
        new ApiClient(requireContext()).post(session.getApiUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                // The spinner is hidden before parsing, so it disappears whatever the outcome.
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    // Success is checked at two levels: first the whole reply, then the
                    // transactions section. A false flag at either level shows that level's
                    // "message" instead of rows.
                    if (!json.getBoolean("success")) {
                        showMessage(message, json.getString("message"));
                    } else if (!json.getJSONObject("transactions").getBoolean("success")) {
                        showMessage(message, json.getJSONObject("transactions").getString("message"));
                    } else {
                        JSONArray results = json.getJSONObject("transactions").getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            // Rows are appended in reply order. If a later element throws
                            // JSONException, the rows added before it stay in the list.
                            adapter.addItem(new Transaction(results.getJSONObject(i)));
                        }
                        // An empty results array shows the no_transactions text over the empty
                        // list.
                        if (results.length() == 0) {
                            showMessage(message, message.getContext().getString(R.string.no_transactions));
                        }
                    }
                } catch (JSONException e) {
                    // Missing keys and malformed JSON both end here, because getBoolean,
                    // getJSONObject and getString throw when a key is absent.
                    showMessage(message, e.getMessage());
                }
                // Sits outside the try, so the listener runs even after a parse error.
                if (responseListener != null) {
                    responseListener.onResponse(response);
                }
            }

            @Override
            public void onError(String errorMessage)
            {
                progressBar.setVisibility(View.GONE);
                showMessage(message, errorMessage);
            }
        });
    }

    private static void showMessage(TextView view, String text)
    {
        // Nothing in this class hides the message again once it is shown.
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }
}
