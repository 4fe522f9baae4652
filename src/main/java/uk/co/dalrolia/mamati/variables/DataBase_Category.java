/*
 * Pairs a category id and name with a single subcat_id, each set by the one constructor.
 */
package uk.co.dalrolia.mamati.variables;

public class DataBase_Category {
	public DataBase_Category(int cat_id,String cat_name, int subcat_id) {
		this.cat_id = cat_id;
		this.cat_name = cat_name;
		this.subcat_id = subcat_id;
	}
	public int cat_id;
	public String cat_name;
	public int subcat_id;
}
