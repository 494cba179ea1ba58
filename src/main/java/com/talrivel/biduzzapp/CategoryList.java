/*
 * Enum singleton that holds the shared category list.
 */
package com.talrivel.biduzzapp;

import java.util.ArrayList;
import java.util.List;

public enum CategoryList {  
    INSTANCE;
    
    private List<Category> category_list = new ArrayList<Category>();

    public List<Category> getList(){
    	return category_list;
    }
    
    public void setList(List<Category> new_list){
    	category_list = new_list;
    }
    
    // Devuelve el nombre de la categoría según la id
    public String getName(String id){
    	String salida = "";
    	
    	// Scans the current list in order, case-insensitively, and the first match wins. With no
    	// match the initial value of salida is returned. Every stored id must be non-null.
    	for(Category cat:category_list){
    		if(cat.id.equalsIgnoreCase(id)) {
    			salida = cat.name;
    			break;
    		}
    	}
    	
    	return salida;
    }
    

    
}
