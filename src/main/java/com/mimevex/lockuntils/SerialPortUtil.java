/*
 * Drives one serial port at 9600 baud and builds the lock and light frames. writeAndRead is the
 * direct path: clear pending input, write, wait for a reply. sendComData instead relies on
 * receiveSerialPort's thread, which hands each chunk it reads to __sendComData through the shared
 * serialData field. flag keeps that thread looping until closeSerialPort clears it.
 */
package com.mimevex.lockuntils;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortUtil {
	public SerialPort serialPort = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	public Thread receiveThread = null;
	public boolean flag = false;
	public byte[] serialData;
	
	/**
	 * Returns 1 on success, 0 for a null path, -1 on IOException, -2 on SecurityException.
	 */
	public int openSrialPort(String serialPath) {
		if(serialPath == null)
		{
			return 0;
		}
		
		try {
			serialPort = new SerialPort(new File(serialPath), 9600, 0);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			flag = true;

			return 1;
		} catch (IOException e) {
			e.printStackTrace();

			return -1;
		}
		catch(SecurityException ex)
		{
			ex.printStackTrace();
			return -2;
		}
	}

	public void closeSerialPort() {
		Log.i("BC","\u951f\u622a\u95ed\u8fbe\u62f7\u951f\u65a4\u62f7");
		try
		{
			if(inputStream!=null)
				inputStream.close();
			if(outputStream!=null)
				outputStream.close();
			flag = false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * A NullPointerException, as before the port is opened, is reported as false like a write
	 * error.
	 */
	public boolean sendSerialPort(byte[] sendData) {
		try {
			outputStream.write(sendData);
			outputStream.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException ex)
		{
			ex.printStackTrace();
		}
		Log.i("BC", "sendSerialPort failed");

		return false;
	}

	/**
	 * Needs openSrialPort first, since the loop runs only while flag is true.
	 */
	public void receiveSerialPort() {
		receiveThread = new Thread() {
			@Override
			public void run() {
				// Polls as writeAndRead does, so that closeSerialPort's flag = false ends it.
				while (flag) {
					try {
						int size = inputStream.available();
						if (size > 0) {
							byte[] buffer = new byte[size];
							size = inputStream.read(buffer);
							if (size > 0) {
								byte[] chunk = new byte[size];
								System.arraycopy(buffer, 0, chunk, 0, size);
								// handed over to __sendComData, which collects it
								serialData = chunk;
							}
						}
						Thread.sleep(1);
					} catch (IOException e) {
						e.printStackTrace();
						return;
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		};
		receiveThread.start();
	}
	boolean b_sendComData_run = false;
	public byte[] sendComData(byte[] sendData, int timeOutMis)
	{
		int t = 1000;
		// Waits about 1000 ms for another call to finish; if the wait runs out, t ends at -1 and
		// null is returned.
		while(b_sendComData_run && (t-- > 0))
		{
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e)
			{

				e.printStackTrace();
			}
		}
		if(t <=0)
			return null;

		b_sendComData_run = true;
		byte[] ret = __sendComData(sendData,  timeOutMis);
		b_sendComData_run = false;
		return ret;
	}

	public byte[] __sendComData(byte[] sendData, int timeOutMis)
	{
		// Cleared first so a leftover chunk is not taken for this reply.
		serialData = null;
		if(sendSerialPort(sendData))
		{
			Log.i("micro", "sendSerialPort success");
			try {
				int serialDataOff = 0;
				// collects the chunks handed over through the serialData field
				byte[] buffer = new byte[1024];
				while(timeOutMis-- > 0)
				{
					if(serialData != null)
					{
						int len = serialData.length;
						for (int i = 0; i < len; i++)
							buffer[serialDataOff+i] = serialData[i];
						serialData = null;
						serialDataOff += len;
						// Each chunk resets the countdown, so collection ends about 100 passes of
						// at least 1 ms after the last chunk.
						timeOutMis = 100;
					}
					Thread.sleep(1);
				}

				Log.i("mini", "serialDataOff = "+serialDataOff);
				// With no data this is an empty array, not null.
				byte[] ret = new byte[serialDataOff];
				for(int i = 0; i < serialDataOff; i++)
					ret[i] = buffer[i];
				return ret;
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Waits for wantReadLength bytes or waitTime ms; on timeout it gives null if nothing came,
	 * else what is there, at most 64 bytes. synchronized stops callers on one instance from
	 * interleaving frames.
	 */
	public synchronized byte[] writeAndRead(byte[] sendBuff, int waitTime, int wantReadLength, boolean recv) {
		try {
			// 创建接收的数据缓存区
			byte[] receiveBuff = new byte[64];

			// 发送前确保没有数据残留
			outputStream.flush();
			// Drains stale bytes so an old reply is not read as this frame's answer.
			while (inputStream.available() > 0)
				inputStream.read(receiveBuff);
			outputStream.write(sendBuff);

			if (recv) {
				// 接收数据并返回
				long timestart = System.currentTimeMillis();
				while (inputStream.available() < wantReadLength) {
					// 只对设置好的超时有效
					Thread.sleep(5);
					long now = System.currentTimeMillis();
					if (now - timestart > waitTime) {
						if (inputStream.available() == 0)
							return null;
						else
							break;
					}
				}
				int num = inputStream.read(receiveBuff);
				if (num > 0) {
					// 实际到手的数据
					byte[] buffer = new byte[num];
					// 复制到实际长度接收缓冲区
					System.arraycopy(receiveBuff, 0, buffer, 0, num);
					// 返回接收缓冲区

					return buffer;
				}
			} else {
				// 不接收，直接返回空
				return null;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return null;
	}

	public byte[] getOpenLightCmd(int id){
		byte[] command = new byte[8];
		command[0]=0x55;
		command[1]=0x01;
		command[2]=0x12;
		command[3]=0x00;
		command[4]=0x00;
		command[5]=0x00;

		command[6]=(byte)id; //指定操作通道1~n
		// The checksum is the low byte of the sum of bytes 0 to 6, e.g. 0x55+0x01+0x12+0x01 =
		// 0x69; other ids leave it 0.
		if (id==1) command[7]=0x69;//校验
		else if (id==2) command[7]=0x6a;//校验

		return command;
	}
	public byte[] getCloseLightCmd(int id){
		byte[] command = new byte[8];
		command[0]=0x55;
		command[1]=0x01;
		command[2]=0x11;
		command[3]=0x00;
		command[4]=0x00;
		command[5]=0x00;
		command[6]=(byte)id; //指定操作通道1~n
		if (id==1) command[7]=0x68;//校验
		else if (id==2) command[7]=0x69;//校验
		return command;
	}

	public byte[] getOpenLockCmd(int lockBoardId,int lockId){


		// Board 1, lock 2 yields 8A 01 02 11 98, the last byte being the XOR of the first four.
		byte[] command = new byte[5];
		command[0]=(byte)0x8A;
		command[1]=(byte)lockBoardId;

		command[2]=(byte)lockId;
		command[3]=0x11;


		command[4]=XORCalculate(command);//校验

		return command;
	}

	public byte[] getInfraredCmd(int lockBoardId,int lockId){

		byte[] command = new byte[5];
		command[0]=(byte)0x80;
		command[1]=(byte)lockBoardId;

		command[2]=(byte)lockId;
		command[3]=0x22;


		command[4]= XORCalculate(command);//校验

		return command;

	}


	public byte[] getReadLockCmd(int lockBoardId,int lockId){

		byte[] command = new byte[5];
		command[0]=(byte)0x80;
		command[1]=(byte)lockBoardId;

		command[2]=(byte)lockId;
		command[3]=0x33;

		command[4]= XORCalculate(command);//校验

		return command;

	}



	/**
	 * XORs every byte but the last, the slot the result goes into; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte  XORCalculate(byte[] bytes){
		byte result = bytes [0];
		for(int i=1;i<bytes.length-1;i++){
			result ^= bytes[i];
		}
		return result;

	}

}
