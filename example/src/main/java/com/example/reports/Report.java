package com.example.reports; public class Report {}
