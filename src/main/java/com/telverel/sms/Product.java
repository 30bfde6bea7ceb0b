/*
 * A plain holder for a product's id, title, image and price, with no behaviour.
 */
package com.telverel.sms;

class Product {
    int id;
    String title;
    String image;
    String price;
}
