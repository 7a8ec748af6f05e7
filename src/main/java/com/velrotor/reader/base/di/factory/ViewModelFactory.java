/*
 * An empty type with no members; BaseKtActivity receives an instance by injection.
 */
package com.velrotor.reader.base.di.factory;

public class ViewModelFactory {
}
