/*
 * An empty type with no members; KioskActivity receives an instance by injection.
 */
package com.velrotor.reader.base.network.repository;

public class TeaserRepository {
}
