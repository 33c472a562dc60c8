/*
 * Shows one image button per MenuItem in a RecyclerView and turns a tap into navigation. Glide
 * loads each icon from iconUrl into its button. On a tap, a buttonUrl containing "tel:" opens the
 * dialer. Any other address opens in an external app when isBrowser is set, or in WebViewActivity
 * otherwise. setItens swaps the whole list and redraws every row.
 */
package br.com.belvenix.velotrack.app.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import br.com.belvenix.velotrack.app.Models.MenuItem;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.WebViewActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class MenuRecyclerViewAdapter extends RecyclerView.Adapter<MenuRecyclerViewAdapter.ViewHolder> {

    /**
     * Starts empty, so the adapter reports zero rows until setItens is called.
     */
    private List<MenuItem> itens = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public MenuRecyclerViewAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    // data is passed in here and the list is refreshed
    public void setItens(List<MenuItem> dados) {
        // The given list becomes the backing list without being copied, and every row is rebound.
        this.itens = dados;
        this.notifyDataSetChanged();
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recyclerview_item_menu, parent, false);
        return new ViewHolder(view);
    }

    // binds the icon and click action to each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The click listener captures this item, so a recycled row gets a fresh listener for the
        // item it now shows.
        MenuItem item = itens.get(position);

        Glide.with(context)
                .load(item.iconUrl)
                .centerCrop()
                .into(holder.imageButton);

        holder.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null buttonUrl makes the button do nothing.
                if(item.buttonUrl != null) {
                    // Matches "tel:" anywhere in the address, so "tel:08001234567" is handed to
                    // the dialer as the intent's data.
                    if (item.buttonUrl.contains("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(item.buttonUrl));
                        context.startActivity(intent);
                    } else {
                        checkIfShouldOpenBrowser(item);
                    }

                }

            }
        });

    }

    public void checkIfShouldOpenBrowser(MenuItem item) {
        // isBrowser selects an external viewer through ACTION_VIEW; otherwise the address goes to
        // WebViewActivity under the extra key "url".
        if(item.isBrowser) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(item.buttonUrl));
            context.startActivity(intent);
        } else {
            Intent view = new Intent(context, WebViewActivity.class);
            view.putExtra("url", item.buttonUrl);
            context.startActivity(view);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return itens.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder  {
        ImageButton imageButton;

        ViewHolder(View itemView) {
            super(itemView);
            imageButton = itemView.findViewById(R.id.menuimg_button);
        }
    }

    // convenience method for getting data at click position
    public MenuItem getItem(int id) {
        // The index is an adapter position; List.get throws for a position outside the current
        // list.
        return itens.get(id);
    }


    // logs the clicked item and its position
    public void onItemClick(View view, int position) {
        Log.i("TAG", "You clicked number " + getItem(position).toString() + ", which is at cell position " + position);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
