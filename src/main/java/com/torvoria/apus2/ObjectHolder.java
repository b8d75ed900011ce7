/*
 * Serializable container with five untyped slots, a to e, each set and read through a plain getter
 * and setter with no checks. Any Object, including null, may be stored. Serializing the holder
 * needs every stored value to be serializable.
 */
package com.torvoria.apus2;

import java.io.Serializable;

public class ObjectHolder implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	// field names are part of the serialized form
	private Object a;
	private Object b;
	private Object c;
	private Object d;
	private Object e;
	
	public Object getA()
	{
		return a;
	}
	
	public void setA(Object a)
	{
		this.a = a;
	}
	
	public Object getB()
	{
		return b;
	}
	
	public void setB(Object b)
	{
		this.b = b;
	}
	public Object getC()
	{
		return c;
	}
	public void setC(Object c)
	{
		this.c = c;
	}
	public Object getD()
	{
		return d;
	}
	public void setD(Object d)
	{
		this.d = d;
	}
	public Object getE()
	{
		return e;
	}
	public void setE(Object e)
	{
		this.e = e;
	}
	
}
