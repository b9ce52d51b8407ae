package com.example.shared; public class Texts {}
