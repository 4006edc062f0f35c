/*
 * Empty marker interface that declares no methods.
 */
package com.dordenix.imili.bean;

public interface IBean{
}
