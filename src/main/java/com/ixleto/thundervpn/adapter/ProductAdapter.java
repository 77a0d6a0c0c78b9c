/*
 * Shows membership products in the item_product layout. For each row it picks a badge image from
 * the product's membership level. It then fills the name, the HTML description and the unit from
 * either the Chinese or the English fields, as LanguageUtil decides, and always sets price and
 * currency. RecyclerView reaches createHolder and bindViewHolder through the overridden callbacks,
 * which cast to ProductViewHolder and Product.
 */
package com.ixleto.thundervpn.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.model.Product;
import com.ixleto.thundervpn.util.LanguageUtil;

import java.util.List;

public class ProductAdapter extends BaseRecyclerAdapter {

    private Context context;

    public ProductAdapter(Context context, List<Product> items) {
        super(context, items, R.layout.item_product);
        this.context = context;
    }

    @Override
    public View inflateView(ViewGroup parent) {
        return super.inflateView(parent);
    }

    public ProductViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(inflateView(parent));
    }

    public void bindViewHolder(ProductViewHolder holder, final int position) {
        Product product = (Product) getItem(position);
        // Any level other than the three listed sets no image, so the ImageView keeps whatever it
        // last showed.
        switch (product.getMembershipLevel()) {
            case SILVER:
                holder.badgeView.setImageResource(R.drawable.ic_badge_silver);
                break;
            case GOLD:
                holder.badgeView.setImageResource(R.drawable.ic_badge_gold);
                break;
            case PLATINUM:
                holder.badgeView.setImageResource(R.drawable.ic_badge_platinum);
                break;
            default:
                break;
        }
        // The language is checked on every bind, so rows pick up a language change as they are
        // rebound.
        if(LanguageUtil.isChinese()) {
            holder.nameView.setText(product.getProductNameCn());
            // The two-argument Html.fromHtml exists only from API 24 (N); older releases get the
            // one-argument form, whose parsing FROM_HTML_MODE_LEGACY matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.descriptionView.setText(Html.fromHtml(product.getDescriptionCn(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.descriptionView.setText(Html.fromHtml(product.getDescriptionCn()));
            }
            holder.unitView.setText(product.getUnitCn());
        } else {
            holder.nameView.setText(product.getProductNameEn());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.descriptionView.setText(Html.fromHtml(product.getDescriptionEn(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.descriptionView.setText(Html.fromHtml(product.getDescriptionEn()));
            }
            holder.unitView.setText(product.getUnitEn());
        }
        // The price is turned into text with String.valueOf, with no locale or currency
        // formatting; the currency goes in its own view.
        holder.priceView.setText(String.valueOf(product.getPrice()));
        holder.currencyView.setText(product.getCurrency());
    }

    class ProductViewHolder extends BaseRecyclerAdapter.ClickableViewHolder {

        protected ImageView badgeView;
        protected TextView nameView;
        protected TextView priceView;
        protected TextView currencyView;
        protected TextView unitView;
        protected TextView descriptionView;

        ProductViewHolder(View itemView) {
            // The adapter's context is handed to the base holder, as in the other adapters.
            super(ProductAdapter.this.getContext(), itemView);
            badgeView = itemView.findViewById(R.id.imageBadge);
            nameView = itemView.findViewById(R.id.textName);
            priceView = itemView.findViewById(R.id.textPrice);
            currencyView = itemView.findViewById(R.id.textCurrency);
            unitView = itemView.findViewById(R.id.textUnit);
            descriptionView = itemView.findViewById(R.id.textDescription);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ProductViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
