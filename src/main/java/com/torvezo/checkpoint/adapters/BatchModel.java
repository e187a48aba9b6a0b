/*
 * Plain holder for the three String values that BatchAdapter shows in a row; each field stays null
 * until its setter is called, and the setters store values without checks.
 */
package com.torvezo.checkpoint.adapters;

public class BatchModel {
    String nomor_batch, jumlah, status_batch;

    public String getNomor_batch() {
        return nomor_batch;
    }

    public void setNomor_batch(String nomor_batch) {
        this.nomor_batch = nomor_batch;
    }

    public String getStatus_batch() {
        return status_batch;
    }

    public void setStatus_batch(String status_batch) {
        this.status_batch = status_batch;
    }

    public String getJumlah() {
        return jumlah;
    }

    public void setJumlah(String jumlah) {
        this.jumlah = jumlah;
    }
}
