/*
 * Plain product record filled by fastjson through its setters from the getProductByCompanyId list.
 * cid is sent as the product_id filter and product_name labels the dropdown entries. It does not
 * override equals, so list lookups match by identity.
 */
package com.branovel.app.fx.idea.report;

public class ProductBean {
	private String cid;
	private String product_name;
	private String product_model;
	private String description;
	
	
	
	
	public void setCid(String cid) {
		this.cid = cid;
	}
	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}
	public void setProduct_model(String product_model) {
		this.product_model = product_model;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCid() {
		return cid;
	}
	public String getProduct_name() {
		return product_name;
	}
	public String getProduct_model() {
		return product_model;
	}
	public String getDescription() {
		return description;
	}
	
	
	

}
