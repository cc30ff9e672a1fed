/*
 * Contract for a carousel entry's title, images, id and underlying object.
 */
package com.jalvafen.android.interfaces;

import java.util.ArrayList;

public interface CarouselItem {
    String getTitle();

    String getImageUrl();

    int getImageId();
    
    ArrayList<Integer> getImageIds();

    int getId();

    Object getInstance();
}
