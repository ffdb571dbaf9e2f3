class AnimData {
    
    byte resID;                 //res
    
    byte nbModule;              //nb module
    byte nbFrame;               //nb frame
    byte nbAction;              //nb action
    /**
     * Bit 0x01 makes initNewAction load movie model parameters.
     */
    byte flag;                  //moviemodel / precalc col box (max)
    /**
     * Each module row reads byte 0 and 1 as a source position and 2 and 3 as width and height.
     */
    byte modules[][];         //toujours 4 octet
    byte frames[][];          //tableau de pointeurs sur des offset de modules
    byte actions[][];         //tableau de pointeurs sur des offset frames
    byte mmParam[][];         //tableau de parametre de moviemodel
  
}
