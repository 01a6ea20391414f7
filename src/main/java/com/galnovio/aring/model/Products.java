/*
 * One page of products with its paging attributes; the constructor starts the list empty.
 */
package com.galnovio.aring.model;

import java.util.ArrayList;
import java.util.List;

public class Products {
    public int remote_version;
    public int end_position;
    public int total_size;
    public List<Product> products;
    
    public Products(){
        products = new ArrayList<Product>();
    }
}
