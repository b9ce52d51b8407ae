package com.example.orders.client; public class OrdersClient {}
