package com.eltevel.utils.collection;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ListTool {

	public static void main(String[] args) {
		List<Integer> l = Arrays.asList(1,2,3,4);
                System.out.println(l.subList(0,2));

	}
	
	 /** 
     * 安全的返回数组的切片。<br> 
     * 在使用的时候， 由于数组的下标错误会导致indexOutOfBounds<br> 
     * 此处的作用就是为了避免indexOutOfBounds异常<br> 
     * 
     * @param list 需要取切片的数组。 
     * @param fromIndex 数组切片的开始下标。 
     * @param toIndex 数组切片的结束下标。 
     * @return 返回数组的数组切片 
     */  
    public static <T> List<T> safeSublist(final List<T> list, final int fromIndex, final int toIndex) {  
        // Every out-of-range case returns the original list itself, not an empty list.
        // 如果source为空， 则return source  
        if (CollectionUtils.isEmpty(list)) {  
            return list;  
        }  
          
        // 得到source的长度  
        int listSize = list.size();  
          
        // 如果fromIndex为越界,  return source  
        if (!(fromIndex >= 0 && fromIndex < listSize)) {  
            return list;  
        }  
          
        // 如果toIndex<=0或者fromIndex>=toIndex， 则return source  
        if (toIndex <=0 || fromIndex >= toIndex) {  
            return list;  
        }  
        // A toIndex past the end is clamped. For example, size 4 with (1, 10) gives elements at
        // 1..3. The result is a view backed by the list.
        return list.subList(fromIndex, toIndex >= listSize ? listSize : toIndex);  
    } 

}
