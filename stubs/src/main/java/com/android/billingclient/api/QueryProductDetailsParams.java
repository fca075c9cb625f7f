/* Stand-in for Google Play Billing's QueryProductDetailsParams (the real library is an AAR not served as a jar).
   Only its Product, as the game builds it. */
package com.android.billingclient.api;

public final class QueryProductDetailsParams {
    private QueryProductDetailsParams() {
    }

    public static final class Product {
        private final String mProductId;
        private final String mProductType;

        private Product(String productId, String productType) {
            mProductId = productId;
            mProductType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getProductId() {
            return mProductId;
        }

        public String getProductType() {
            return mProductType;
        }

        public static final class Builder {
            private String mProductId;
            private String mProductType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProductType = productType;
                return this;
            }

            /**
             * Accepts a missing ID or type here; the real builder throws IllegalArgumentException
             * when either is unset.
             */
            public Product build() {
                return new Product(mProductId, mProductType);
            }
        }
    }
}
