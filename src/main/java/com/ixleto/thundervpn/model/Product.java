/*
 * Holds one purchasable product parsed from JSON, with Chinese and English names, units and
 * descriptions, and works out discounted prices. The discount methods chain: discountAmount
 * computes the raw value, roundedDiscountAmount rounds it to cents, and priceAfterDiscount
 * subtracts that from the price, which roundedPriceAfterDiscount then rounds again.
 */
package com.ixleto.thundervpn.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Product implements Serializable {



    @SerializedName("productID")
    String productId;

    @SerializedName("productNameCN")
    String productNameCn;

    @SerializedName("productNameEN")
    String productNameEn;

    @SerializedName("price")
    double price;

    @SerializedName("currency")
    String currency;

    @SerializedName("unitCN")
    String unitCn;

    @SerializedName("unitEN")
    String unitEn;

    @SerializedName("descriptionCN")
    String descriptionCn;

    @SerializedName("descriptionEN")
    String descriptionEn;


    /**
     * Subtracts the already rounded discount, so with price 9.99 and a 15 percent discount the
     * result is 9.99 - 1.50 rather than 9.99 - 1.4985.
     */
    public double priceAfterDiscount(String discountType, String discountAmount) {
        return price - roundedDiscountAmount(discountType, discountAmount);
    }

    public enum MembershipLevel {
        PLATINUM, GOLD, SILVER, CARD
    }

    public MembershipLevel getMembershipLevel() {
        // Exact match on the Chinese product name; any other name, including null, falls through
        // to CARD.
        if ("银牌会员".equals(productNameCn)) {
            return MembershipLevel.SILVER;
        } else if ("金牌会员".equals(productNameCn)) {
            return MembershipLevel.GOLD;
        } else if ("铂金会员".equals(productNameCn)) {
            return MembershipLevel.PLATINUM;
        } else {
            return MembershipLevel.CARD;
        }
    }

    public double roundedPriceAfterDiscount(String discountType, String discountAmount) {
        // Rounds to two decimals: 9.99 minus 1.50 gives about 8.49, times 100 rounds to 849, and
        // dividing by 100 returns 8.49.
        return (double) Math.round(priceAfterDiscount(discountType, discountAmount) * 100) / 100;
    }

    public String getProductId() {
        return productId;
    }

    public double discountAmount(String discountType, String discountAmount) {
        // Stays 0 when the type matches neither keyword or the amount cannot be parsed, because
        // both number format errors and a null amount are caught below.
        double discount = 0.0;
        try {
            if ("Percentage".equalsIgnoreCase(discountType)) {
                discount = price * Double.parseDouble(discountAmount) / 100;
            }
            if ("Fixed Amount".equalsIgnoreCase(discountType)) {
                discount = Double.parseDouble(discountAmount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return discount;
    }

    public String getProductNameCn() {
        return productNameCn;
    }

    public double roundedDiscountAmount(String discountType, String discountAmount) {
        return Math.round(discountAmount(discountType, discountAmount) * 100.0) / 100.0;
    }

    public String getProductNameEn() {
        return productNameEn;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getUnitCn() {
        return unitCn;
    }

    public String getUnitEn() {
        return unitEn;
    }

    public String getDescriptionCn() {
        return descriptionCn;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }


}
