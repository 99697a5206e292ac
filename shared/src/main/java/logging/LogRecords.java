/*
 * Stores log rows as string arrays, and appending a row equal element by element to the current
 * last row is skipped, so consecutive duplicates collapse.
 */
package logging;

import java.util.ArrayList;
import java.util.Arrays;

public class LogRecords extends ArrayList<String[]> {
	private static final long serialVersionUID = 6515305793337562824L;
	
	public LogRecords(){
		super();
	}
	
	public LogRecords(String[] fiels) {
		add(fiels);
	}
	
	@Override
	public boolean add(String[] fiels){
		boolean isAdded = false;
		// Arrays.compare returns 0 only for equal arrays, so a differing row is added and an equal
		// one returns false; the insert-by-index add from ArrayList skips this check.
		if (!isEmpty()){
			String[] lastFiels = get(size() - 1);
			if (Arrays.compare(fiels, lastFiels) != 0){
				isAdded = super.add(fiels);
			}
		} else {
			isAdded = super.add(fiels);	
		}
		return isAdded;
	}
	
}
