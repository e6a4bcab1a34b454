/*
 * Mutable holder of a command code, type and byte payload; toString prints the array reference,
 * not its bytes.
 */
package com.lorvitro.phone.bt;

public class SppCommand 
{
	public int cmd = 0;
	public int type;
	public byte[] data;
	public SppCommand(int cmd, int type, byte[] data)
	{
		this.cmd = cmd;
		this.type = type;
		this.data = data;
	}
	@Override
	public String toString() 
	{
		return "cmd:["+cmd+"], type:["+type+"], data:["+data+"]";
	}
}
