/*
 * Server status codes read from server data; only OK ("0") marks a server alive.
 */
package com.eltevel.utils.client.seesaw;

public enum ServerStatusEnum {
    
    OK("0"),
    BUSY("1"),
    WARNING("2"),
    DOWN("3")
    ;
    
    private final String status;
    
    private ServerStatusEnum(String status){
        this.status=status;
    }

    public String getStatus() {
        return status;
    }
    
    
    

}
