package com.fenvitix.api;

/** The result of one SDK call, handed to the game through IT.onPluginRetCallback. */
public class INTLResult {
    public int method_id_;
    public int ret_code_;
    public int third_code_;
    public String third_msg_;
}
