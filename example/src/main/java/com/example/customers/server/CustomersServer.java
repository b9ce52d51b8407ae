package com.example.customers.server; public class CustomersServer {}
