/*
 * Small string helpers for lenient integer parsing and blank checks.
 */
package im.moster.util;

public class StringTools {
	
	public static int getNumericFromString(String Str,int Default)
	{		
		int Num = Default;
		try 
		{
			// Any failure returns Default: "12" gives 12, while " 12", "12a", null or a value
			// beyond int range give Default.
			Num = Integer.valueOf(Str);
		} catch (Exception e) 
		{
			
		}
		return Num;
	}
	
	public static boolean isNull(String Str,boolean CheckNull)
	{		
		// With CheckNull set, the literal "null" also counts as empty, matched exactly and
		// case-sensitively.
		if (Str==null||Str.trim().length()<=0||(CheckNull&&Str.equals("null")))
		{
			return true;
		}
		
		return false;
	}	
	
	
}
