/*
 * Static front end for two serial devices: s1 drives the lock boards and s2 the light channels.
 * initLock and initLight open them and keep the status that isLockDevOpen and isLightDevOpen
 * report. Each command is built by SerialPortUtil and sent through writeAndRead, and the reply's
 * header and echoed fields are checked. OpenStatus holds one bit per box, set by unlock and by a
 * reading of 0, and readLock uses it to demand a steady reading.
 */
package com.mimevex.lockuntils;

import android.util.Log;

public class LockUtils {
	public static SerialPortUtil s1 = new SerialPortUtil();
	public static SerialPortUtil s2 = new SerialPortUtil();
	private static int lockDevStatus= 0;
	private static int lightDevStatus= 0;
	/**
	 * Indexed by caseNum-1, so caseNum must be 1..64. Bit boxnum-1 marks a box; Java masks int
	 * shifts to 5 bits, so boxnum 33 shares the bit of boxnum 1.
	 */
	private static int[] OpenStatus = new int[64];
	
	/**
	 * openSrialPort returns 1 only on success, so only then does isLockDevOpen hold; OpenStatus is
	 * reset so no bits survive a reopen.
	 */
	public static int initLock(String path){
		lockDevStatus =  s1.openSrialPort(path);
		OpenStatus = new int[64];
		return lockDevStatus;
	}
	
	public static boolean isLockDevOpen(){
		if(lockDevStatus<=0){
			return false;
		}else{
			return true;
		}
		
	}
	public static boolean isLightDevOpen(){
		if(lightDevStatus<=0){
			return false;
		}else{
			return true;
		}
		
	}
	
	public static int initLight(String path){
		lightDevStatus = s2.openSrialPort(path);
		
		return lightDevStatus;
	}
	static byte caseNumb =1;
	
	public static void destroyLock(){
		s1.closeSerialPort();
		lockDevStatus = 0;
	}
	
	public static void destroyLight(){
		s2.closeSerialPort(); 
		lightDevStatus = 0;
	}
	
	
	public static int openLight(){
		int id = 2;

		Log.i("micro", "openLight"+id);
		// Returns 1 when the reply starts 0x22 0x01 and byte 6 is 0x10 plus the channel (0x12 for
		// channel 2), -1 for another reply, -2 for none.
		byte[] ret  = s2.writeAndRead(s2.getOpenLightCmd(id),2000,8,true);
		if (ret!=null){
			if (ret.length>6 && ret[0]==0x22 && ret[1]==0x1 && (ret[6]-0x10)==id){
				
				return 1;
			}	
			return -1;
		}	
		
		return -2;		
	}
	//----------------------------------------------------------------------
	public static int closeLight(){
		int id = 2;

		Log.i("micro", "closeLight"+id);
		// As in openLight, but byte 6 must be 0x20 plus the channel.
		byte[] ret  = s2.writeAndRead(s2.getCloseLightCmd(id),2000,8,true);
		if (ret!=null){
			if (ret.length>6 && ret[0]==0x22 && ret[1]==0x1 && (ret[6]-0x20)==id){
				
				return 1;
				}	
			
				return -1;
		}	
		
					return -2;		
	}

	public static int openSterilamp(){
		int id = 1;

		Log.i("micro", "openLight"+id);
		byte[] ret  = s2.writeAndRead(s2.getCloseLightCmd(id),2000,8,true);
		if (ret!=null){
			if (ret.length>6 && ret[0]==0x22 && ret[1]==0x1 && (ret[6]-0x20)==id){
				
				return 1;
			}	
			return -1;
		}	
		
		return -2;		
	}
	//----------------------------------------------------------------------
	public static int closeSterilamp(){
		int id = 1;

		Log.i("micro", "closeLight"+id);
		byte[] ret  = s2.writeAndRead(s2.getOpenLightCmd(id),2000,8,true);
		if (ret!=null){
			if (ret.length>6 && ret[0]==0x22 && ret[1]==0x1 && (ret[6]-0x10)==id){
				
				return 1;
				}	
			
				return -1;
		}	
		
					return -2;		
	}


	public static int unlock(int caseNum,int boxnum){

		byte[] ret  = s1.writeAndRead(s1.getOpenLockCmd(caseNum, boxnum),512,8,true);
		if(ret!=null){
			if(ret.length>2 && ret[0]==(byte)0x80 && ret[1]==(byte)caseNum && ret[2]==(byte)boxnum){
				// Setting the bit makes the next readLock require a steady 1 before reporting 1.
				OpenStatus[caseNum-1]|=(1<<(boxnum-1));
				return 1;
			}
			return -1;
		}
		return -1;
	}


	public static int readLockfucntion(int CaseNum ,int boxnum){
		byte[] ret  = s1.writeAndRead(s1.getReadLockCmd(CaseNum, boxnum),50,8,true);
		// Only an exactly 5-byte reply is parsed; byte 3 of 0x11 gives 1, 0x00 gives 0, anything
		// else gives -1.
		if(ret!=null && ret.length==5){

			StringBuilder SB = new StringBuilder();
			for(int i=0;i<ret.length;i++){
				SB.append(String.format("%02X ",ret[i]));
			}
			Log.i("LockHex", SB.toString());


			if(ret[0]==(byte)0x80 && ret[1]==(byte)CaseNum && ret[2]==(byte)boxnum){
				if(ret[3]==0x11 ){
					return 1;
				}else if(ret[3]==0 ){
					return 0;
				}
			}
		}
		return -1;
	}

	public static int getInfraredStatus( int caseNum,int boxnum){
		byte[] ret  = s1.writeAndRead(s1.getInfraredCmd(caseNum, boxnum),50,8,true);
		if(ret!=null){
			if(ret.length>3 && ret[0]==(byte)0x80 && ret[1]==(byte)caseNum && ret[2]==(byte)boxnum){
				// Any byte 3 other than 0xFF counts as 0.
				if(ret[3]==(byte)0xFF){
					return 1;
				}else{
					return 0;
				}
			}
			return -1;
		}
		
		return -1;
	}


	/**
	 * Polls about every 50 ms: 0 sets the bit and returns, -1 returns, and 1 returns at once only
	 * if the bit is clear. With the bit set, 1 must hold until the budget drops to 50 or below.
	 * Then the bit is cleared and 1 is returned; with 60 ms passes the budget reaches 20 after 33
	 * passes.
	 */
	public static int readLock(int CaseNum ,int boxnum){
		long lt = System.currentTimeMillis();
		int curState = 0;
		int SteadyCheckTimeMs=2000;
		
		do{
			curState=readLockfucntion(CaseNum , boxnum);
			if(curState==0){
				OpenStatus[CaseNum-1] |= (1<<(boxnum-1));
				return curState;
			}else if(curState==-1){
				return -1;
			}
			
			if( (OpenStatus[CaseNum-1] & (1<<(boxnum-1)))==0){
				return curState;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			SteadyCheckTimeMs -= (System.currentTimeMillis() - lt);
			

			lt = System.currentTimeMillis();
		}while(SteadyCheckTimeMs>50);

		OpenStatus[CaseNum-1] &= ~(1 <<(boxnum-1));
		return curState;
	}


	/**
	 * Same as the two-argument readLock with a caller-given budget; Checktime of 50 or less still
	 * runs one pass.
	 */
	public static int readLock(int CaseNum ,int boxnum,int Checktime ){
		long lt = System.currentTimeMillis();
		int curState=0;

		int SteadyCheckTimeMs= Checktime;

		do{
			curState=readLockfucntion(CaseNum , boxnum);
			if(curState==0){
				OpenStatus[CaseNum-1] |= (1<<(boxnum-1));
				return curState;
			}else if(curState==-1){
				return -1;
			}

			if( (OpenStatus[CaseNum-1] & (1<<(boxnum-1)))==0){
				return curState;
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			SteadyCheckTimeMs -= (System.currentTimeMillis() - lt);

			lt = System.currentTimeMillis();
		}while(SteadyCheckTimeMs>50);

		OpenStatus[CaseNum-1] &= ~(1 <<(boxnum-1));
		return curState;
	}



}
