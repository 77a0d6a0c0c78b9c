/*
 * Lists membership products fetched from the server in a RecyclerView and opens PayActivity for a
 * tapped product. Only card users get through to payment; other users are asked to sign up first.
 * onCreate builds the adapter in initViews before loadProducts runs, because the load callback
 * fills that adapter. The loaded list is also kept in products, and click positions index into it,
 * so it has to stay in the same order as the adapter's items.
 */
package com.ixleto.thundervpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.adapter.BaseRecyclerAdapter;
import com.ixleto.thundervpn.adapter.ProductAdapter;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.model.Product;
import com.ixleto.thundervpn.util.Tokens;
import com.ixleto.thundervpn.widgets.NoticeDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员产品列表
 */
public class ProductListActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected TextView titleText;
    protected RecyclerView recyclerView;

    /**
     * Created in initViews and filled by addItems once the products load.
     */
    private ProductAdapter adapter;
    /**
     * Starts empty and is replaced by the server list; item clicks read from it by position.
     */
    private List<Product> products = new ArrayList<>();

    private void initViews() {
        titleText = findViewById(R.id.textTitle);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The adapter starts with its own empty list; rows appear only after loadProducts delivers
        // items.
        adapter = new ProductAdapter(this, new ArrayList<Product>());
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Card users go to payment with the product at the tapped position; anyone else
                // gets a sign-up notice.
                if (AppPrefs.isCardUser()) {
                    PayActivity.start(ProductListActivity.this, products.get(pos));
                } else {
                    new NoticeDialog(ProductListActivity.this, R.string.notice, R.string.sign_up_first).show();
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * 创建intent，启动ProductListActivity
     * @param fromActivity 来源Activity
     */
    public static void start(Context fromActivity) {
        Intent intent = new Intent(fromActivity, ProductListActivity.class);
        fromActivity.startActivity(intent);
    }

    /**
     * Signs the key token and requests the product list; the listener only handles a successful
     * load.
     */
    private void loadProducts() {
        String keyToken = Tokens.getKeyToken(this);
        String signBase = Tokens.hashParts("android", keyToken, "YOUR_SIGN_SALT");
        ServerApi.loadProducts(this, keyToken, signBase, new ServerApi.ProductListListener() {
            @Override
            public void onProductsLoaded(ArrayList<Product> list) {
                // Replaces the field with the loaded list and appends the same items to the
                // adapter, keeping positions aligned for the click handler.
                products = list;
                adapter.addItems(products);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        // initViews must come first, since the load callback uses the adapter it creates.
        initViews();
        loadProducts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
