package com.torvezo.checkpoint.modelview;

import java.util.Date;

/**
 * One row of a batch list: a checkpoint or beacon batch with its detail count (jumlah).
 */
public class BatchCheckpoint {
    int id, jumlah, seq, status;
    Date created;

    public void setId(int id) {
        this.id = id;
    }

    public int getJumlah() {
        return jumlah;
    }

    public void setJumlah(int jumlah) {
        this.jumlah = jumlah;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
