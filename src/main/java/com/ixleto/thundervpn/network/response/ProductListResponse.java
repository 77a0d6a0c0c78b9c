/*
 * Reply carrying the products listed under the productList key, each parsed into a Product; the
 * list is null if the key is absent.
 */
package com.ixleto.thundervpn.network.response;

import com.google.gson.annotations.SerializedName;

import com.ixleto.thundervpn.model.Product;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductListResponse extends BaseResponse implements Serializable {

    @SerializedName("productList")
    private ArrayList<Product> productList;

    public ArrayList<Product> getProductList() {
        return productList;
    }

}
