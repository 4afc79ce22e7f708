/*
 * Collects every contributor of one item by calling the contributors endpoint synchronously, a
 * page of up to 100 at a time, and groups their names under each role in first-seen order. call()
 * runs fetchContributors directly, so the createCall and parseResult overrides, which return null,
 * are not on this path. A failed page is recorded through recordError or recordException and ends
 * the loop, and the roles gathered so far become the result.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.service.TidalContributor;
import com.pribenix.akconnect.streaming.tidal.service.TidalItemList;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

// Loads all contributors page by page and groups their names by role.
public class ContributorsRequest extends RequestTask<Map<String, List<String>>, Void> {
    private String itemId = null;
    /**
     * Upper bound asked for on each page; offset advances by the count actually returned, not by
     * this value.
     */
    private final int pageSize = 100;

    public ContributorsRequest(@NonNull TidalServiceDelegate delegate, String itemId, Callback2<Map<String, List<String>>> callback) {
        super(delegate, callback);
        this.itemId = itemId;
    }

    public Map<String, List<String>> fetchContributors() throws Exception {
        Map<String, List<String>> roles = new LinkedHashMap<>();

        // A null or empty id yields an empty map without sending any request.
        if (itemId == null || itemId.isEmpty()) return roles;

        int offset = 0;
        while (true) {
            List<TidalContributor> items = null;
            try {
                Call<TidalItemList<TidalContributor>> call = delegate.getService().getContributors(delegate.getAppToken(), itemId, delegate.getCountryCode(), offset, pageSize);
                Response<TidalItemList<TidalContributor>> response = call.execute();
                if (response.isSuccessful()) {
                    TidalItemList<TidalContributor> itemList = response.body();
                    items = (itemList != null) ? itemList.getItems() : null;
                } else {
                    recordError(response);
                }
            }
            catch (Exception e) {
                recordException(e);
            }

            // An error, a null body or an empty page all stop paging; e.g. pages of 100 and 30
            // items give offsets 0, 100 and 130, and the empty page at 130 ends the loop.
            if (items == null || items.isEmpty()) break;

            for (TidalContributor contributor : items) {
                String role = contributor.getRole();
                String name = contributor.getName();

                // Entries without a role are dropped but still counted in offset, so the next page
                // starts at the right place.
                if (role == null || role.isEmpty()) continue;

                List<String> list = roles.get(role);
                if (list == null) {
                    list = new ArrayList<>();
                    roles.put(role, list);
                }
                // Names are added as returned, so null names and duplicates are kept.
                list.add(name);
            }
            offset += items.size();
        }

        return roles;
    }

    @Override
    Call<Void> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate) {
        return null;
    }

    @Override
    Map<String, List<String>> parseResult(@NonNull Void body) {
        return null;
    }

    @Override
    public Map<String, List<String>> call() throws Exception {
        return fetchContributors();
    }
}
