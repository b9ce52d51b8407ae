package com.example.customers.client; public class CustomersClient {}
