package com.selsara.utils.sitemap;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
* Utility class
*  Functions:
*    	getCameraString( int cameraMask)  - Converts an int camera mask to a 
*       string representation of the cameras specified.
*      
*         Eg:    Camera Mask input:  29  (i.e. bits 0, 2, 3 and 4).
*                   result:  "1,3,4,5"  because Camera 1 is bit0, and so on.
*               
*            
*      getCameraList()        - Converts a string representaion of a camera list
*                               to an array of integers containing those 
*                               camera numbers
*                          
*         Examples:     input String - "1-4,7,9,15-18"        
*                   result:  integer array {1,2,3,4,7,9,15,16,17,18} 
*      
*      getCameraMaskFromString()    - Converts a string representing a camera or
*                                     range of cameras from a group stored
*                                     in the database, to an int bitmask value
*                                     
*                            Example:   String "1-4" is result 15 (2^0  + 2^1 + 2^2 + 2^3);
* 
*      getCameraMaskFromCameraList(int[] cameraList) - Converts an Array of camera "numbers"
*                                     to the corresponding bitmask value.  Each number 
*                                     has an entry in the array.
*  
*                                Example:  array (1,2,3,5,6) results in value 55 (2^0+2^1+2^2+2^4+2^5)    
*  
*      getCameraStringConcat(int cameraMask) - Converts an int camera mask to a
*                                     camera list with consecutive cameras joined as ranges.
*/
public class ParseCameraSpecifier
{

   // Private constructor when methods are all static.
   private ParseCameraSpecifier() {}

   private static Logger logger = Logger.getLogger(ParseCameraSpecifier.class);

   /**
    * Bit i maps to camera i+1, so bit 0 is camera 1 and bit 31 is camera 32. A mask of 0 gives "",
    * and a negative mask includes camera 32.
    */
   public static String getCameraString(int cameraMask)
   {
      StringBuffer camStr = new StringBuffer( "" );
      
      for (int i=0; i<32; i++)
      {
         int tmp = 1 << i;
         if ( (cameraMask & tmp) == tmp )
         {
            if (camStr.length() != 0)
               camStr.append(",");
            camStr.append(i+1);
         }
      }      
      return camStr.toString(); 
    }

	public static String getCameraStringConcat(int cameraMask)
	{
		// The mask round-trips through the comma string, so cams comes back in ascending order. A
		// zero mask gives "", and getCameraList turns that into null.
		int[] cams = getCameraList(getCameraString( cameraMask ));
		if (cams == null)
		{
			return "";
		}
		String result = "";
		int lastNumber = 0;
		if (cams.length > 0)
		{
			result = result + "" + cams[0]; 
			for (int i = 1; i < cams.length; i++)
			{
				// A gap closes any open run. For cams {1,2,3,5}, this builds "1-3,5".
				if ((cams[i]-cams[i-1]) > 1) // Anything other than incrementing by 1. eg "1-3" or "9"
				{
					// lastNumber 0 means no run is open. Camera numbers start at 1, so 0 never
					// stands for a real camera.
					if (lastNumber != 0)
					result = result + "-" + lastNumber;
					
					result = result + "," + cams[i];
					lastNumber = 0;
				}
				else
				{
					lastNumber = cams[i]; // Keep Last entry
				}
			}
		}
		// This closes a run that reaches the last camera, so {4,5,6} becomes "4-6".
		if (lastNumber != 0)
			result = result + "-" + lastNumber;
		return result;
	}
   
    
   /**
    * The result is in ascending camera order and is an empty array, never null, when the mask is
    * 0.
    */
   public static int[] getCameraList(int cameraMask)
   {
	   Vector cameraList = new Vector();
	   
      for (int i=0; i<32; i++)
      {
         int tmp = 1 << i;
         if ( (cameraMask & tmp) != 0) // Then entry is for a camera.
         {
        	 cameraList.add(new Integer(i+1));
 
         }
      }    
      int[] result = new int[cameraList.size()];
      for (int i=0;i<cameraList.size();i++)
      {
    	  result[i] = ((Integer)cameraList.elementAt(i)).intValue();
      }
      
      return result;
   }
      
   /**
    * A null or empty specifier returns null rather than an empty array, and callers must check for
    * that. A non-numeric entry throws NumberFormatException. Duplicates and order are kept as
    * written.
    */
   public static int[] getCameraList(String specifier)
   {
	 if (specifier == null || "".equals(specifier)) {
	     return null;
	 }
     
     Vector cameraList = new Vector(64,1); // Set up to nearest multiple of potential cameras. 4*16 = 64.
     
    
	 String[] st = specifier.split(","); // Entries in string separated by ",".
	 for (int i=0;i<st.length; i++)   // Look at each entry in turn.
	 {
		// Only the first two parts of a range are read, so "3-5-9" gives 3..5. A leading "-", as
		// in "-4", gives an empty start and throws.
		String[] range = st[i].split("-"); // Entries in the range are separated by "-".
		if (range.length > 1 )
		{
			int start = new Integer(range[0]).intValue();
		    int end = new Integer(range[1]).intValue();
            // A reversed range such as "5-3" adds nothing.
            for (int j = start; j <= end; j++)
			{
                cameraList.addElement(new Integer(j));
			}
		}
		else
		{
		    cameraList.addElement(new Integer(st[i]));
		}
	 }
	 int[] result = new int[cameraList.size()];
	 for (int i=0;i<cameraList.size();i++)
	 {
 	    result[i] = ((Integer)cameraList.elementAt(i)).intValue();
	 }
 
	 return result;		        
   }
   
   
   /**
    * Null or empty input gives mask 0, so "no cameras" and "no specifier" look the same here.
    */
   public static int getCameraMaskFromString(String camStr)
   {
	   ParseCameraSpecifier cs = new ParseCameraSpecifier();
	   
	   int[] cams = cs.getCameraList(camStr);
	   if (cams == null)
	   {
		   return 0;
	   }
 	   int mask = 0;
 	   int tmp = 0;
	   for (int i=0; i<cams.length; i++)
	   {
		   // The shift binds after the subtraction, so camera n sets bit n-1. Java masks the shift
		   // distance to 5 bits, so camera 33 wraps onto bit 0 and camera 0 sets bit 31.
		   tmp = 1 << cams[i]-1;	   
		   mask |= tmp;
		   if ( logger.isDebugEnabled() ) logger.debug("Mask = " + mask);
	   }
	   return mask;
	   
   }
   
   public static int getCameraMaskFromCameraList(int[] cameraList)
   {
       int cameraMask = 0;
       
       for (int i=0;i<cameraList.length;i++)
       {
           // The same shift rules apply here: camera n sets bit n-1, and the distance wraps modulo
           // 32. A null array throws NullPointerException.
           cameraMask |= 1 << cameraList[i]-1;
       }
       return cameraMask;
   }
   
}
