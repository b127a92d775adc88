/*
 * Read-only holder for one product card's five text fields, exposed only through getters.
 */
package com.evsavo.root.ublock.Array;

/**
 * One product card of ucustomer/multitop or ucustomer/multibottom.
 */
public class getMulti {
    /**
     * mrp and price are held as strings, so any arithmetic or comparison on them must parse them
     * first.
     */
    private String image, sticker, name, mrp, price;

    public getMulti() {
    }

    public String getImage() {
        return image;
    }

    public String getSticker() {
        return sticker;
    }

    public String getName() {
        return name;
    }

    public String getMrp() {
        return mrp;
    }

    public String getPrice() {
        return price;
    }
}
