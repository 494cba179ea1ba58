/*
 * A vertical LinearLayout with a header and a collapsible content area. The constructor reads two
 * strings from its styled attributes, and inicia inflates the header and content layouts as
 * children. A header click toggles custom_acordeon_content and swaps the arrow icon. closeTheRest
 * then closes the other accordions under the container given to setMainContainer, which must be
 * set before the first click.
 */
package com.talrivel.biduzzapp.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrivel.biduzzapp.R;

public class CustomAccordion extends LinearLayout implements View.OnClickListener{
	
	private Context contexto;
	private TextView titulo;
	private TextView informacion;
	private String ctitulo;
	private String ccontenido;
	private LinearLayout masterContainer;

	private LinearLayout contenidos;
	
	private ScrollView contenedor;

	public CustomAccordion(Context context, AttributeSet attrs){
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		//recuperar valores de xml
		contexto = context;
		
        // Indexes 0 and 1 are the first two CustomAccordion styleable attributes. recycle runs in
        // the finally block even if inicia throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CustomAccordion,
                0, 0);
        try{
            ctitulo = a.getString(0);
            ccontenido = a.getString(1);
            inicia();
        }finally {
            a.recycle();
        }
	}

    /**
     * Looks the title view up again by id and replaces the title text given by the attribute.
     */
    public void setTitle(String title_resource) {
    	titulo = (TextView) this.findViewById(R.id.titulo);    	
    	titulo.setText(title_resource);
    	titulo.invalidate();
    	titulo.requestLayout();
    }

    /**
     * Replaces anything already in the content holder, so it holds at most the one view passed in.
     */
    public void addViewToContenido(View v) {
    	LinearLayout contenedor = (LinearLayout) this.findViewById(R.id.custom_scroll_contenedor);
    	contenedor.removeAllViews();
    	contenedor.addView(v);
    	contenedor.invalidate();
    	contenedor.requestLayout();
    }

    /**
     * The height is in pixels and overrides the scroll view's layout height.
     */
    public void setMaxHeight(int height) {
    	ScrollView contenedor = (ScrollView) this.findViewById(R.id.scrollCustomAccordion);
    	contenedor.getLayoutParams().height = height;
    	contenedor.invalidate();
    	contenedor.requestLayout();
    }

    /**
     * The header is added before the content. The toggle methods find the icon and the content by
     * id inside these two children.
     */
    public void inicia(){
		LayoutInflater inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View tituloLayout = inflater.inflate(R.layout.custom_scroll_title, null);
		View contenidosLayout = inflater.inflate(R.layout.custom_scroll_content, null);
		titulo = (TextView) tituloLayout.findViewById(R.id.titulo);
		informacion = new TextView(contexto);
		titulo.setText(ctitulo);
		informacion.setText(ccontenido);
		contenedor = new ScrollView(contexto);
		contenidos = new LinearLayout(contexto);
		contenidos.addView(informacion);
		
		contenedor.addView(contenidos);
		tituloLayout.findViewById(R.id.custom_acordeon_container).setOnClickListener(headerListener);
		
		contenedor.setVisibility(View.GONE);
		
		this.addView(tituloLayout);
		this.addView(contenidosLayout);
	}
	@Override
	public void onClick(View v) {
		
	}

    /**
     * The toggle runs before the others are closed, and closeTheRest never closes this accordion
     * itself.
     */
    private OnClickListener headerListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
        	makeToggle();
        	closeTheRest();        	
        }
    };
    /**
     * The icon matches the state: up arrow when the content shows, down arrow when it is hidden.
     */
    protected void makeToggle(){
		
		ImageView img  = (ImageView) this.findViewById(R.id.icono_custom_acordeon);
		LinearLayout container = (LinearLayout) this.findViewById(R.id.custom_acordeon_content);

    	if(container.getVisibility()==View.GONE){
    		container.setVisibility(View.VISIBLE);
        	img.setImageDrawable(getResources().getDrawable(R.drawable.custom_accordion_up_arrow));
    	}     	
    	else{
    		container.setVisibility(View.GONE);
        	img.setImageDrawable(getResources().getDrawable(R.drawable.custom_accordion_down_arrow));	
    	}
    }
    public void setOpen(){
		ImageView img  = (ImageView) this.findViewById(R.id.icono_custom_acordeon);
		LinearLayout container = (LinearLayout) this.findViewById(R.id.custom_acordeon_content);

    	container.setVisibility(View.VISIBLE);
    	img.setImageDrawable(getResources().getDrawable(R.drawable.custom_accordion_up_arrow));
    }
    protected void closeContents(){
		ImageView img  = (ImageView) this.findViewById(R.id.icono_custom_acordeon);
		LinearLayout container = (LinearLayout) this.findViewById(R.id.custom_acordeon_content);

    	container.setVisibility(View.GONE);
    	img.setImageDrawable(getResources().getDrawable(R.drawable.custom_accordion_down_arrow));    		
    }

    public void setMainContainer(LinearLayout master){
    	masterContainer = master;
    }
    
    /**
     * Scans two levels, and each child of masterContainer must be a LinearLayout. Inside each one,
     * any view whose class name contains this class's name is closed unless its tag is the same
     * object as this one's. Tags are compared by reference, so this accordion, or any other
     * sharing its tag object, stays as it is.
     */
    protected void closeTheRest(){
    	int items = masterContainer.getChildCount();
    	
    	for(int i = 0;i < items;i++){
    		LinearLayout sub0 = (LinearLayout)masterContainer.getChildAt(i);
    		int itoms = sub0.getChildCount();
    		for(int j = 0;j < itoms;j++){
    			View sub1 = (View)sub0.getChildAt(j);
    			if(sub1.getClass().getName().indexOf(getClass().getName()) != -1){
    				CustomAccordion temp = (CustomAccordion) sub1;
    				if(temp.getTag() != getTag()){
    					temp.closeContents();
    				}
    			}
    		}    		
    	}
    }
}
